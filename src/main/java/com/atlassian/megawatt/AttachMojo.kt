/*
 * For each product given to the block passed to waitEachProduct, installs and watches the build
 * output on a background thread while streaming that product's logs on the calling thread.
 */
package com.atlassian.megawatt

import java.io.File

import org.apache.maven.plugins.annotations.Mojo

@Mojo(name = "attach", requiresProject = false)
class AttachMojo : AbstractMegawattDeploymentAwareMojo() {

    override fun execute() {
        waitEachProduct { product ->
            runConcurrently {
                // Install is skipped when the built file is absent, but watch still starts.
                if (File(installFilePath).exists()) {
                    megawattExecutable.install(product.fullId, installFilePath)
                }
                megawattExecutable.watch(product.fullId, installFilePath)
            }

            megawattExecutable.logs(product.fullId)
        }
    }
}
