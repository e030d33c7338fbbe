/*
 * Maven goal start, bound by default to post-integration-test, passes each product's fullId and
 * services() to megawattExecutable.start, with no running check or install as in RunMojo.
 */
package com.atlassian.megawatt

import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo

@Mojo(
    name = "start",
    requiresProject = false,
    defaultPhase = LifecyclePhase.POST_INTEGRATION_TEST
)
class StartMojo : AbstractMegawattDeploymentAwareMojo() {
    override fun execute() {
        waitEachProduct { megawattExecutable.start(it.fullId, it.services()) }
    }
}
