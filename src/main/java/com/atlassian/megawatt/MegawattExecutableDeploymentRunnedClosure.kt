package com.atlassian.megawatt

/**
 * Stateless singleton callback; each string is printed to stdout on its own line.
 */
internal object MegawattExecutableDeploymentRunnedClosure : (String) -> Unit {
    override fun invoke(it: String) {
        println(it)
    }
}
