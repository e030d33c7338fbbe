/*
 * Keeps a local binary in step with a remote release at the base URL. It reads the remote version
 * file, then compares it with the local binary's reported version, both parsed as semantic
 * versions. Only when the remote one is higher does it download the OS- and architecture-specific
 * binary into a temp file. It then copies that file over the target path and makes it
 * owner-executable.
 */
package com.atlassian.megawatt

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import java.util.Optional
import java.util.concurrent.TimeUnit
import net.swiftzer.semver.SemVer
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.slf4j.LoggerFactory

/**
 * The version string is the path segment used by both download URLs.
 */
class MegawattDownloader(
    private val downloadBaseUrl: String,
    private val osName: String,
    private val osArch: String,
    private val version: String = "latest"
) {

    companion object {

        private val LOGGER = LoggerFactory.getLogger(MegawattDownloader::class.java)

        /**
         * Both timeouts come from system properties given in seconds and are converted to
         * milliseconds, defaulting to 10 seconds to connect and 60 to read.
         */
        private val CONN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(
            Integer.getInteger("megawatt.download.conn.timeout.sec", 10)!!
                .toLong()
        ).toInt()
        private val DOWNLOAD_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(
            Integer.getInteger("megawatt.download.timeout.sec", 60)!!
                .toLong()
        ).toInt()
    }

    fun downloadAndReplaceMegawattBinary(megawattBinaryPath: String): Boolean {
        LOGGER.info("Checking for updates in remote...")
        val remoteVersionFile = downloadFile(versionDownloadUrl())
        // A failed version download falls back to 0.0.0, so the remote version is never newer and
        // no binary download happens.
        val remoteVersion = remoteVersionFile
            .map { path -> IOUtils.toString(path.toUri(), Charset.defaultCharset()).trim() }
            .map { raw -> SemVer.parse(raw) }
            .orElse(SemVer(0, 0, 0))

        // A missing file or empty version output gives 0.0.0, so any remote version above 0.0.0
        // triggers a download.
        val localVersion = Optional.of(megawattBinaryPath)
            .map { path: String -> File(path) }
            .filter { f -> f.exists() }
            .map { _ -> MegawattExecutable(megawattBinaryPath).version().trim() }
            .filter { version -> version.isNotEmpty() }
            .map { raw -> SemVer.parse(raw) }
            .orElse(SemVer(0, 0, 0))

        // For example, remote 1.3.0 against local 1.2.9 downloads; equal versions fall through to
        // the up-to-date log.
        if (remoteVersion > localVersion) {
            val binaryUrl = binaryDownloadUrl()
            LOGGER.info(
                "Remote version is newer than local ({} > {}). Starting download from {}...",
                remoteVersion, localVersion, binaryUrl
            )
            // Returns false if the binary download fails; exceptions from copying or setting
            // permissions propagate to the caller.
            return downloadFile(binaryUrl)
                .map { remoteBinary ->
                    FileUtils.copyFile(remoteBinary.toFile(), File(megawattBinaryPath))
                    // ensures the file has execution permission enabled
                    Files.setPosixFilePermissions(
                        Paths.get(megawattBinaryPath),
                        hashSetOf(
                            PosixFilePermission.OWNER_READ,
                            PosixFilePermission.OWNER_WRITE,
                            PosixFilePermission.OWNER_EXECUTE
                        )
                    )
                    true
                }
                .orElse(false)
        }

        if (remoteVersion < localVersion) {
            LOGGER.info("Local cached version is newer than remote ({} > {})", localVersion, remoteVersion)
        } else {
            LOGGER.info("Local cached version is up to date ({})", localVersion)
        }
        return false
    }

    private fun downloadFile(url: URL): Optional<Path> {
        return try {
            // Only the temp copy is removed at JVM exit; the file copied to the target path stays.
            val downloadToFile = createTempFile(prefix = "megawatt", suffix = "binary")
            downloadToFile.deleteOnExit()

            LOGGER.debug("Downloading file from {}...", url, downloadToFile)

            val connection = url.openConnection()
            connection.connectTimeout = CONN_TIMEOUT_MS
            connection.readTimeout = DOWNLOAD_TIMEOUT_MS
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("Pragma", "no-cache")
            (connection as HttpURLConnection).instanceFollowRedirects = true
            connection.connect()
            connection.getInputStream().use { input ->
                FileUtils.copyInputStreamToFile(input, downloadToFile)
                Optional.of(downloadToFile.toPath())
            }
        } catch (e: Exception) {
            LOGGER.error("Failed to download file {}", url, e)
            Optional.empty()
        }
    }

    /**
     * For example, os "linux" and arch "amd64" give base/latest/linux_amd64/megawatt.
     */
    private fun binaryDownloadUrl() = URL("$downloadBaseUrl/$version/${osName}_${osArch}/megawatt")

    private fun versionDownloadUrl() = URL("$downloadBaseUrl/$version/version")
}
