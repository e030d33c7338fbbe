/*
 * Describes one product to deploy, with fields filled from Maven plugin configuration, and turns
 * it into a Deployment named by its hyphen-free prefixed id. Callers can layer variables, first
 * defaults under the configured ones and then matching system properties over them. withPrefix has
 * to run before fullId is first read, because that value is cached. toDeployment does not pass
 * installPlugins, installInto or the extra plugin settings.
 */
package com.atlassian.megawatt.config

import com.atlassian.megawatt.Deployment
import org.apache.maven.plugins.annotations.Parameter

@Suppress("MemberVisibilityCanBePrivate")
class Product(

    @Parameter
    private var id: String = "",

    @Parameter
    var product: String = "",

    @Parameter
    var config: String = "",

    @Parameter
    var version: String = "latest",

    @Parameter
    var port: Int = 0,

    @Parameter
    var port2: Int = 0,

    @Parameter
    var host: String = "",

    @Parameter
    var jvmArgs: String = "",

    @Parameter
    var network: String = "",

    @Parameter
    var version2: String = "",

    @Parameter
    var variables: Map<String, String> = emptyMap<String, String>(),

    @Parameter
    var extraHosts: Map<String, String> = emptyMap<String, String>(),

    @Parameter
    var installPlugins: Boolean = true,

    @Parameter
    var installInto: String = "",

    @Parameter
    var extraFiles: List<String> = emptyList(),

    @Parameter
    var extraPlugins: List<ExtraPlugin> = emptyList(),

    @Parameter
    var extraPluginFiles: List<String> = emptyList(),

    private var idPrefix: String = ""
) {

    /**
     * Computed once on first read and then fixed, with hyphens removed: prefix "ab" and id "x-1"
     * give "abx1".
     */
    val fullId: String by lazy { "$idPrefix$id".replace("-", "") }


    fun toDeployment() = Deployment(
        name = fullId,
        product = product,
        config = config,
        version = version,
        port = port,
        port2 = port2,

        host = host,
        jvmArgs = jvmArgs,

        network = network,
        version2 = version2,

        variables = variables,
        extraHosts = extraHosts,

        extraFiles = extraFiles
    )


    /**
     * Either separator splits and empty pieces are dropped, so "a, b,,c" gives a, b, c and an
     * empty installInto gives no services.
     */
    fun services(): Collection<String> = installInto.split(", ", ",").filter { it.isNotEmpty() }


    fun withDefaultVars(defaultVars: Map<String, String>) = apply {
        // In map addition the right side wins, so configured variables override defaults with the
        // same key.
        variables = defaultVars + variables
    }

    // Copies "megawatt.var.*" properties into the existing variables map, without the prefix
    @Suppress("UNCHECKED_CAST")
    fun overrideWithSystemProperties(systemProps: Map<Any, Any?>) = apply {
        (variables as MutableMap<String, String>).putAll(systemProps.filterKeys { it.toString().startsWith("megawatt.var.") }
            .mapKeys { it.key.toString().replaceFirst("megawatt.var.", "") }
            .mapValues { it.value as String })
    }

    fun specifiedId() = id
    /**
     * An empty id counts as not specified.
     */
    fun hasId() = specifiedId() != ""


    fun withPrefix(idPrefix: String) = apply {
        // Only one non-empty prefix is accepted, though an empty prefix leaves later calls
        // allowed.
        if (this.idPrefix != "") {
            throw IllegalStateException("idPrefix has been already set")
        }
        this.idPrefix = idPrefix.replace("-", "")
    }
}
