/*
 * Maven goal remove, bound by default to post-integration-test so it follows the integration
 * tests, calls megawattExecutable.rm with each product's fullId.
 */
package com.atlassian.megawatt

import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo

@Mojo(
    name = "remove",
    requiresProject = false,
    defaultPhase = LifecyclePhase.POST_INTEGRATION_TEST
)
class RemoveMojo : AbstractMegawattDeploymentAwareMojo() {
    override fun execute() {
        waitEachProduct { megawattExecutable.rm(it.fullId) }
    }
}
