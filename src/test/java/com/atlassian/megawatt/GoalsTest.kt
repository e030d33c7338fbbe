/*
 * Exercises each goal other than run once. Workspace.mojo injects the goal's fields by reflection,
 * with deployment "app", product jira and config default as defaults, and execute() runs it. Each
 * test then checks the files under the deployments folder, or the text that captureOut collected
 * from System.out. Tests that need a live deployment call ws.started() first. Goals that keep
 * following the log run through followUntilStopped, which runs them on a thread and ends them by
 * stopping "app".
 */
package com.atlassian.megawatt

import java.io.File
import java.util.concurrent.ExecutionException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** One short test a goal (run's are in RunMojoTest): each drives the mojo against stubs/megawatt and reads what it recorded. */
class GoalsTest {

    /**
     * JUnit gives each test a fresh folder, so lib, dep and app.jar never carry over between
     * tests.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Lazy because dir is injected only after construction, so building Workspace in the
     * initializer would read an unset lateinit.
     */
    private val ws by lazy { Workspace(dir) }

    @Test
    fun `info prints the version and the library's products with their configs`() {
        val out = captureOut { ws.mojo(InfoMojo()).execute() }
        assertTrue(out.contains("megawatt version 1.0.0;"), out)
        // The newline and tab layout is matched exactly, so any change to how products and configs
        // are listed fails here.
        assertTrue(out.contains("* confluence:\n\tdefault"), out)
        assertTrue(out.contains("* jira:\n\tdefault"), out)
    }

    @Test
    fun `start starts the deployment's services`() {
        ws.mojo(StartMojo()).execute()
        // state cuts everything from " since" onward, so "Up" matches however long the service has
        // been running.
        assertEquals("Up", ws.state("app", "jira"))
        assertEquals("Up", ws.state("app", "postgres"))
    }

    @Test
    fun `stop stops the deployment's services`() {
        ws.started()
        ws.mojo(StopMojo()).execute()
        assertEquals("Exited (0)", ws.state("app", "jira"))
        assertEquals("Exited (0)", ws.state("app", "postgres"))
    }

    @Test
    fun `restart brings the named services up again`() {
        // After the stop both services have exited, and restart names only postgres, so jira must
        // stay at Exited (0) while postgres comes back Up.
        ws.started().megawatt.stop("app")
        ws.mojo(RestartMojo(), "services" to "postgres").execute()
        assertEquals("Exited (0)", ws.state("app", "jira"))
        assertEquals("Up", ws.state("app", "postgres"))
    }

    @Test
    fun `status prints the service states and ports`() {
        ws.started()
        val out = captureOut { ws.mojo(StatusMojo()).execute() }
        // One or more spaces may separate name and state, so column padding does not matter.
        assertTrue(out.contains(Regex("jira +Up since")), out)
        assertTrue(out.contains("no ports published"), out)
    }

    @Test
    fun `logs follows the log until the deployment stops`() {
        ws.started()
        // The sleep gives the logs goal time to print before followUntilStopped stops app, and
        // that stop appears in the output as the postgres exit line.
        val out = captureOut { followUntilStopped(ws, "app", { ws.mojo(LogsMojo()).execute() }) { Thread.sleep(1_500) } }
        assertTrue(out.contains("created app from jira/default"), out)
        assertTrue(out.contains("postgres: Exited (0)"), out)
    }

    @Test
    fun `open prints the deployment's URL`() {
        val out = captureOut { ws.mojo(OpenMojo(), "port" to 8080, "hostName" to "jira.local").execute() }
        assertTrue(out.contains("http://jira.local:8080"), out)
    }

    @Test
    fun `debug prints the deployment's debug address`() {
        val out = captureOut { ws.mojo(DebugMojo(), "port2" to 5005).execute() }
        assertTrue(out.contains("localhost:5005"), out)
    }

    @Test
    fun `install installs the jar into the named services`() {
        ws.mojo(InstallMojo(), "services" to "postgres").execute()
        assertTrue(ws.installed("app", "postgres"))
        assertFalse(ws.installed("app", "jira"))
        // The names are comma-separated with a space after the comma; this second run adds jira.
        ws.mojo(InstallMojo(), "services" to "postgres, jira").execute()
        assertTrue(ws.installed("app", "jira"))
    }

    @Test
    fun `install fails when megawatt refuses the file`() {
        // none.jar is never written, and the goal's failure is expected as an ExecutionException.
        assertThrows<ExecutionException> { ws.mojo(InstallMojo(), "installFilePath" to File(dir, "none.jar").path).execute() }
    }

    @Test
    fun `watch installs the jar again when it changes`() {
        ws.started()
        followUntilStopped(ws, "app", { ws.mojo(WatchMojo()).execute() }) {
            // Waiting for the first install before touching the jar keeps the timestamp change
            // from being folded into it; moving the modification time 5 s forward changes it
            // without rewriting the file.
            waitFor { ws.installed("app", "jira") }
            ws.jar.setLastModified(ws.jar.lastModified() + 5_000)
            // Splitting on the install line gives n+1 pieces for n occurrences, so size 3 means
            // two installs: the first one and the one after the timestamp change.
            waitFor { ws.log("app").split("jira: installed app.jar").size == 3 }
        }
    }

    @Test
    fun `attach installs the jar and follows the log`() {
        ws.started()
        val out = captureOut { followUntilStopped(ws, "app", { ws.mojo(AttachMojo()).execute() }) {
            // Returning once the jar appears lets followUntilStopped stop app, which ends attach,
            // and the install line must already be in the captured output.
            waitFor { ws.installed("app", "jira") }
        } }
        assertTrue(out.contains("jira: installed app.jar"), out)
    }

    @Test
    fun `remove removes the deployment`() {
        ws.started()
        ws.mojo(RemoveMojo()).execute()
        assertFalse(File(ws.dep, "app").exists())
    }
}
