/*
 * Holds the shared Maven settings for Megawatt goals and turns them into a ready
 * MegawattExecutable. Maven fills the parameter fields first. The lazy megawattExecutablePath then
 * resolves where the binary lives, and the lazy megawattExecutable may download that binary and
 * creates the deployments folder on first access. prepareLibrary relies on megawattExecutable to
 * fill the library folder, and runConcurrently lets subclasses run a block on a background thread.
 */
package com.atlassian.megawatt

import com.atlassian.megawatt.util.Await
import org.apache.commons.io.FileUtils
import org.apache.maven.plugin.AbstractMojo
import org.apache.maven.plugins.annotations.Parameter
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.file.Paths
import java.util.Locale
import java.util.concurrent.Executors

abstract class AbstractMegawattMojo : AbstractMojo() {

    @Parameter(
        defaultValue = "latest",
        property = "megawatt.version",
        required = false
    )
    private var megawattVersion: String = "latest"

    @Parameter(
        defaultValue = "\${project.build.directory}/megawatt-lib",
        property = "megawatt.libPath",
        required = true
    )
    protected var libraryPath: String = ""

    @Parameter(
        defaultValue = "\${project.build.directory}/megawatt-dep",
        property = "megawatt.depPath",
        required = true
    )
    protected var deploymentsPath: String = ""

    @Parameter(
        defaultValue = "https://binaries.example/megawatt",
        property = "megawatt.download.baseUrl",
        required = false
    )
    internal var downloadBaseUrl: URL? = null

    @Parameter(
        defaultValue = "true",
        property = "megawatt.binary.download",
        required = true
    )
    internal var megawattBinaryDownload: Boolean = true

    @Parameter(
        property = "megawatt.binary.path",
        required = false
    )
    private var megawattBinaryCachePath: String = ""

    @Parameter(
        property = "megawatt.os.id",
        required = false
    )
    /**
     * The default is computed at construction from the JVM's os.name through detectOsName, and a
     * configured megawatt.os.id replaces it.
     */
    internal var osName: String = detectOsName()

    @Parameter(
        property = "megawatt.os.arch",
        required = false
    )
    internal var osArch: String = detectOsArch()

    @Parameter(
        defaultValue = "\${project.build.directory}/\${project.build.finalName}.jar",
        property = "megawatt.install.filePath",
        required = true
    )
    protected var installFilePath: String = ""

    @Parameter(
        defaultValue = "\${project.build.directory}/megawatt-extras",
        property = "megawatt.extras.path",
        required = true
    )
    protected var extraArtifactsPath: String = ""

    @Parameter(
        defaultValue = "\${project.basedir}/src/test/resources/META-INF/megawatt",
        property = "megawatt.extralib.path",
        required = false
    )
    private var extraLibPath: String = ""

    /**
     * Evaluated once. An empty cache path is overwritten in place with the user-home default, so
     * when user.home is /home/u the result is /home/u/.cache/megawatt/bin/megawatt.
     */
    private val megawattExecutablePath: String by lazy {
        if (megawattBinaryCachePath.isEmpty()) {
            val userHomeDir = System.getProperty("user.home")
            megawattBinaryCachePath = Paths.get(userHomeDir, ".cache", "megawatt", "bin").toString()
        }
        Paths.get(megawattBinaryCachePath, "megawatt").toString()
    }

    /**
     * First access downloads the binary when megawattBinaryDownload is true, before wrapping it.
     * Later uses of this property in the same mojo instance therefore never download again.
     */
    protected val megawattExecutable: MegawattExecutable by lazy {
        if (megawattBinaryDownload) {
            megawattDownloader().downloadAndReplaceMegawattBinary(megawattExecutablePath)
        }
        MegawattExecutable(megawattExecutablePath, libraryPath, deploymentsPath).also {
            if (!File(deploymentsPath).exists()) {
                FileUtils.forceMkdir(File(deploymentsPath))
            }
        }
    }

    /**
     * Runs update only when the library folder is missing, then copies any extra library files on
     * top, so the extras land after the update. An IOException from these steps is logged at info
     * level and not rethrown, so the goal carries on.
     */
    protected fun prepareLibrary() {
        try {
            if (!File(libraryPath).exists()) {
                FileUtils.forceMkdir(File(deploymentsPath))
                megawattExecutable.update()
            }
            if (File(extraLibPath).exists()) {
                FileUtils.copyDirectory(File(extraLibPath), File(libraryPath))
            }
        } catch (e: IOException) {
            LOGGER.info("Could not copy extra library: {}", e.message)
        }
    }

    private val megawattDownloader: MegawattDownloader by lazy {
        MegawattDownloader(
            downloadBaseUrl.toString(), osName, osArch
        )
    }

    private fun megawattDownloader(): MegawattDownloader {
        return MegawattDownloader(
            downloadBaseUrl.toString(), osName, osArch, megawattVersion
        )
    }

    /**
     * Submits the block to a new single-thread executor and returns at once. The returned Await
     * wraps the Future so callers can wait on it later.
     */
    protected fun runConcurrently(function: () -> Unit): Await {
        val future = Executors.newSingleThreadExecutor().submit(Runnable(function))
        return Await(future)
    }

    /**
     * os.name is lowercased first, so "Mac OS X" becomes "mac os x" and maps to darwin, while
     * "Linux" or any other name maps to linux.
     */
    private fun detectOsName() = when {
        OSName.contains("mac") -> "darwin"
        OSName.contains("darwin") -> "darwin"
        else -> "linux"
    }

    private fun detectOsArch() = when {
        OSArch.contains("64") -> "amd64"
        else -> "amd64"
    }

    companion object {
        /**
         * Falls back to "linux" when the os.name system property is absent.
         */
        private val OSName: String = System.getProperty("os.name", "linux").lowercase(Locale.getDefault())

        private val OSArch: String = System.getProperty("os.arch", "x64").lowercase(Locale.getDefault())

        private val LOGGER: Logger = LoggerFactory.getLogger(AbstractMegawattMojo::class.java)
    }

}
