/*
 * Covers the three cases RunMojo meets for deployment "app": not yet created, stopped, and already
 * running. Passing tailLogs false lets execute return without the test having to stop app, so the
 * assertions can follow it directly.
 */
package com.atlassian.megawatt

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RunMojoTest {

    @TempDir
    lateinit var dir: File

    private val ws by lazy { Workspace(dir) }

    @Test
    fun `a new deployment is created, started and gets the extra plugin files and the jar`() {
        val extra = File(dir, "extra.jar").apply { writeText("extra") }
        ws.mojo(RunMojo(), "tailLogs" to false, "extraPluginFiles" to listOf(extra.path)).execute()
        assertEquals("Up", ws.state("app", "jira"))
        assertEquals("Up", ws.state("app", "postgres"))
        assertTrue(ws.installed("app", "jira"))
        // Extra plugin files land beside the jar under plugins/jira.
        assertTrue(File(ws.dep, "app/plugins/jira/extra.jar").exists())
    }

    @Test
    fun `a stopped deployment is started again`() {
        ws.started().megawatt.stop("app")
        ws.mojo(RunMojo(), "tailLogs" to false).execute()
        assertEquals("Up", ws.state("app", "jira"))
        // Starting a stopped deployment again brings jira Up without installing the jar.
        assertFalse(ws.installed("app", "jira"))
    }

    @Test
    fun `a running deployment stops the goal and points to attach`() {
        ws.started()
        // Any exception type is accepted; only the message pointing to attach is checked.
        val e = assertThrows<Exception> { ws.mojo(RunMojo(), "tailLogs" to false).execute() }
        assertTrue(e.message!!.contains("Please use mvn megawatt:attach"), e.message)
    }
}
