/*
 * Maven goal install, bound by default to the pre-integration-test phase, passes installFilePath
 * and the product's services to megawattExecutable.install for each product with installPlugins
 * set.
 */
package com.atlassian.megawatt

import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo

@Mojo(
    name = "install",
    requiresProject = false,
    defaultPhase = LifecyclePhase.PRE_INTEGRATION_TEST
)
class InstallMojo : AbstractMegawattDeploymentAwareMojo() {
    override fun execute() {
        waitEachProduct {
            if (it.installPlugins) {
                megawattExecutable.install(it.fullId, installFilePath, it.services())
            }
        }
    }
}
