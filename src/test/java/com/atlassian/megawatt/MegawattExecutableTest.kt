/*
 * Verifies how MegawattExecutable.create turns a Deployment into arguments, by reading back the
 * deployment file recorded for each name.
 */
package com.atlassian.megawatt

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MegawattExecutableTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `create passes each optional field that is set, and none that is left empty`() {
        val ws = Workspace(dir)
        // Called before create, as Workspace.started also does.
        ws.megawatt.update()
        ws.megawatt.create(
            Deployment(
                "full", "jira", "default", "9.4", port = 8080, port2 = 5005, host = "h", jvmArgs = "-Xmx1g -Da=b",
                network = "net", version2 = "15", variables = mapOf("k" to "v", "k2" to "v2"),
                extraHosts = mapOf("db" to "127.0.0.1"), extraFiles = listOf("a.txt", "b.txt")
            )
        )
        ws.megawatt.create(Deployment("plain", "jira", "default", "latest"))
        // List equality makes the order part of the check: the fixed fields come first, then one
        // line per variable, extra host (as host:ip) and extra file, with net last.
        assertEquals(
            listOf(
                "name=full", "product=jira", "config=default", "version=9.4", "version2=15", "host=h",
                "jvmargs=-Xmx1g -Da=b", "port=8080", "port2=5005", "var=k=v", "var=k2=v2",
                "extrahost=db:127.0.0.1", "extrafile=a.txt", "extrafile=b.txt", "net=net"
            ),
            ws.recorded("full")
        )
        // With only the four required fields set, nothing else is recorded, not even version2.
        assertEquals(listOf("name=plain", "product=jira", "config=default", "version=latest"), ws.recorded("plain"))
    }
}
