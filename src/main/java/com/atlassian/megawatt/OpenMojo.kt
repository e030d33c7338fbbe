/*
 * Maven goal open, runnable without a project, passes each product's fullId to
 * megawattExecutable.open.
 */
package com.atlassian.megawatt

import org.apache.maven.plugins.annotations.Mojo

@Mojo(name = "open", requiresProject = false)
class OpenMojo : AbstractMegawattDeploymentAwareMojo() {
    override fun execute() {
        waitEachProduct { megawattExecutable.open(it.fullId) }
    }
}
