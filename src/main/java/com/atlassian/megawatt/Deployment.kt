/*
 * Holds an immutable record of one deployment: four required strings plus optional ports, host,
 * JVM arguments, network, variables and extra hosts or files.
 */
package com.atlassian.megawatt

/**
 * Unset optional fields default to zero, empty strings or empty collections, so those values
 * cannot be told apart from explicitly supplied ones.
 */
data class Deployment(
    val name: String,
    val product: String,
    val config: String,
    val version: String,

    val port: Int = 0,
    val port2: Int= 0,
    val host: String = "",
    val jvmArgs: String = "",
    val network: String = "",
    val version2: String = "",
    val variables: Map<String, String> = mapOf(),
    val extraHosts: Map<String, String> = mapOf(),
    val extraFiles: List<String> = listOf(),
)
