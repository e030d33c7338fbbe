/*
 * Runs StartMojo with instanceId "my-app" and varied product settings, then reads each
 * deployment's recorded arguments and service states. Together the checks show the naming rule,
 * which plugin-level settings a product inherits, how variables are layered, and which
 * misconfigurations fail before anything is created.
 */
package com.atlassian.megawatt

import com.atlassian.megawatt.config.Product
import java.io.File
import org.apache.commons.exec.ExecuteException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** How the goals turn `<products>` and the megawatt.* properties into deployments. */
class ProductsTest {

    @TempDir
    lateinit var dir: File

    private val ws by lazy { Workspace(dir) }

    /**
     * Workspace.mojo merges defaults + params, so any pair passed here overrides the defaults,
     * while instanceId is fixed to my-app.
     */
    private fun start(vararg params: Pair<String, Any?>) =
        ws.mojo(StartMojo(), "instanceId" to "my-app", *params).execute()

    @Test
    fun `products get the instance id prefix and inherit the settings they leave empty`() {
        start(
            "products" to listOf(
                Product(id = "a-1", product = "jira", config = "default", port = 9000),
                Product(id = "b", product = "confluence", config = "default", host = "wiki", installInto = "confluence")
            ),
            "hostName" to "h", "port" to 8080, "port2" to 5005, "jvmArgs" to "-Xmx1g", "network" to "net",
            "extraHosts" to mapOf("db" to "127.0.0.1"), "services" to "jira"
        )
        // my-app with id a-1 becomes myappa1, with the dashes dropped; version falls back to
        // latest and no version2 is recorded.
        assertEquals(
            listOf(
                "name=myappa1", "product=jira", "config=default", "version=latest", "host=h", "jvmargs=-Xmx1g",
                "port=9000", "port2=5005", "extrahost=db:127.0.0.1", "net=net"
            ),
            ws.recorded("myappa1")
        )
        // b sets its own host, so wiki replaces h, but it leaves port empty and so inherits 8080.
        assertTrue(ws.recorded("myappb").containsAll(listOf("host=wiki", "port=8080")))
        assertEquals("Up", ws.state("myappa1", "jira"))
        // postgres is created but not started, because services names only jira; in myappb,
        // confluence comes Up, which matches b's installInto.
        assertEquals("Created", ws.state("myappa1", "postgres"))
        assertEquals("Up", ws.state("myappb", "confluence"))
    }

    @Test
    fun `megawatt products filters the products by id`() {
        start(
            "productsFilter" to "b",
            "products" to listOf(
                Product(id = "a", product = "jira", config = "default"),
                Product(id = "b", product = "confluence", config = "default")
            )
        )
        // Only b is deployed, so the deployments folder holds a single entry.
        assertEquals(listOf("myappb"), ws.dep.list()!!.toList())
    }

    @Test
    fun `product variables override the plugin's, and megawatt var properties override both`() {
        // The property is cleared in finally so that later tests don't inherit edition=dc.
        System.setProperty("megawatt.var.edition", "dc")
        try {
            start(
                "variables" to mapOf("edition" to "server", "size" to "s", "db" to "h2"),
                "products" to listOf(Product(id = "a", product = "jira", config = "default", variables = mapOf("size" to "m")))
            )
        } finally {
            System.clearProperty("megawatt.var.edition")
        }
        // Worked through: edition goes from server to dc via the property, size from s to m via
        // the product, and db stays h2 because only the plugin sets it.
        assertTrue(ws.recorded("myappa").containsAll(listOf("var=edition=dc", "var=size=m", "var=db=h2")))
    }

    @Test
    fun `a product without id is refused`() {
        val e = assertThrows<IllegalArgumentException> {
            start("products" to listOf(Product(product = "jira", config = "default")))
        }
        assertEquals("id must be set for product!", e.message)
    }

    @Test
    fun `a missing product or config stops the goal, naming it`() {
        // On the single-product path the message names myapp; on the products path it names
        // myappa.
        val noConfig = assertThrows<IllegalStateException> { start("config" to "") }
        assertEquals("These properties must be set for myapp: config", noConfig.message)
        val noProduct = assertThrows<IllegalStateException> {
            start("products" to listOf(Product(id = "a", config = "default")))
        }
        assertEquals("These properties must be set for myappa: product", noProduct.message)
    }

    @Test
    fun `a product the library lacks stops the goal`() {
        // bamboo is missing from the library, so the failure surfaces as commons-exec's
        // ExecuteException and no myapp folder is left behind.
        assertThrows<ExecuteException> { start("product" to "bamboo") }
        assertFalse(File(ws.dep, "myapp").exists())
    }

    @Test
    fun `without products, the single product comes from the properties with system properties as jvm arguments`() {
        start(
            "product" to "confluence", "productVersion" to "8.5", "port" to 8090, "jvmArgs" to "-Xmx1g",
            "systemProperties" to mapOf("atlassian.dev.mode" to "true")
        )
        // systemProperties are appended to jvmArgs as -Dkey="value", config comes from the
        // Workspace default, and on this path version2 is recorded as latest.
        assertEquals(
            listOf(
                "name=myapp", "product=confluence", "config=default", "version=8.5", "version2=latest",
                "jvmargs=-Xmx1g -Datlassian.dev.mode=\"true\"", "port=8090"
            ),
            ws.recorded("myapp")
        )
        assertEquals("Up", ws.state("myapp", "confluence"))
    }
}
