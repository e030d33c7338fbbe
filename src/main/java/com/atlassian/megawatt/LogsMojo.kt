/*
 * Maven goal logs, runnable without a project, calls megawattExecutable.logs with true for each
 * product's fullId.
 */
package com.atlassian.megawatt

import org.apache.maven.plugins.annotations.Mojo

@Mojo(name = "logs", requiresProject = false)
class LogsMojo : AbstractMegawattDeploymentAwareMojo() {
    override fun execute() {
        waitEachProduct { megawattExecutable.logs(it.fullId, true) }
    }
}
