/*
 * Checks MegawattDownloader against an in-process HTTP server on a loopback port. Each test copies
 * the stub binary into a temp folder and may serve a version string plus a replacement script
 * under the v9/linux_amd64 paths. It then compares the local file before and after, and the
 * boolean result tells whether the file was replaced.
 */
package com.atlassian.megawatt

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MegawattDownloaderTest {

    @TempDir
    lateinit var dir: File

    /**
     * Port 0 lets the OS pick a free port, which baseUrl reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val served = "#!/bin/sh\necho 'megawatt version 2.0.0; served'\n"

    /**
     * Lazy because dir is injected only after construction; the copy is marked executable so it
     * can run.
     */
    private val local by lazy { File(dir, "megawatt").apply { File("$STUBS/megawatt").copyTo(this); setExecutable(true) } }

    private fun serve(remoteVersion: String) {
        mapOf("/v9/version" to remoteVersion, "/v9/linux_amd64/megawatt" to served).forEach { (path, body) ->
            server.createContext(path) { exchange ->
                exchange.sendResponseHeaders(200, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
        }
    }

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `a newer remote version replaces the local binary and leaves it executable`() {
        serve("2.0.0")
        assertTrue(MegawattDownloader(baseUrl, "linux", "amd64", "v9").downloadAndReplaceMegawattBinary(local.path))
        assertEquals(served, local.readText())
        assertTrue(local.canExecute())
        // Running the replaced script reports 2.0.0, so the new file is the one that executes.
        assertEquals("2.0.0", MegawattExecutable(local.path).version())
    }

    @Test
    fun `an equal remote version keeps the local binary`() {
        val before = local.readText()
        serve("1.0.0")
        // The local stub reports 1.0.0, so an equal remote version returns false and leaves the
        // file as it was.
        assertFalse(MegawattDownloader(baseUrl, "linux", "amd64", "v9").downloadAndReplaceMegawattBinary(local.path))
        assertEquals(before, local.readText())
    }

    @Test
    fun `an unreachable server keeps the local binary`() {
        val before = local.readText()
        // Stopping the server first makes the connection fail, and the downloader returns false
        // instead of throwing.
        server.stop(0)
        assertFalse(MegawattDownloader(baseUrl, "linux", "amd64", "v9").downloadAndReplaceMegawattBinary(local.path))
        assertEquals(before, local.readText())
    }
}
