/*
 * Maven goal restart, bound by default to post-integration-test, passes each product's fullId and
 * the value of its services() to megawattExecutable.restart.
 */
package com.atlassian.megawatt

import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo

@Mojo(
    name = "restart",
    requiresProject = false,
    defaultPhase = LifecyclePhase.POST_INTEGRATION_TEST
)
class RestartMojo : AbstractMegawattDeploymentAwareMojo() {
    override fun execute() {
        waitEachProduct { megawattExecutable.restart(it.fullId, it.services()) }
    }
}
