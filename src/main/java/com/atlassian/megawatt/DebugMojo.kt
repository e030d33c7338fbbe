/*
 * Starts a debug session for each product handed to the block passed to waitEachProduct.
 */
package com.atlassian.megawatt

import org.apache.maven.plugins.annotations.Mojo

@Mojo(name = "debug", requiresProject = false)
class DebugMojo : AbstractMegawattDeploymentAwareMojo() {

    override fun execute() {
        waitEachProduct { product ->
            megawattExecutable.debug(product.fullId)
        }
    }
}
