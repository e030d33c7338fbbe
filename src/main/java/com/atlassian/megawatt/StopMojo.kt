/*
 * Maven goal stop calls megawattExecutable.stop per product; requiresProject is unset, so Maven's
 * default requires a project.
 */
package com.atlassian.megawatt

import org.apache.maven.plugins.annotations.Mojo

@Mojo(
    name = "stop"
)
class StopMojo : AbstractMegawattDeploymentAwareMojo() {
    override fun execute() {
        waitEachProduct { megawattExecutable.stop(it.fullId, it.services()) }
    }
}
