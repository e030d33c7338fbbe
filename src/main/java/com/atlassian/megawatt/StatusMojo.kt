/*
 * Maven goal status, runnable without a project, logs a heading before each call so the output of
 * megawattExecutable.status and then megawattExecutable.ports for each product follows its own
 * heading.
 */
package com.atlassian.megawatt

import org.apache.maven.plugins.annotations.Mojo
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Mojo(
    name = "status",
    requiresProject = false
)
class StatusMojo : AbstractMegawattDeploymentAwareMojo() {
    override fun execute() {
        waitEachProduct {
            LOGGER.info("Deployment ${it.fullId} status:")
            megawattExecutable.status(it.fullId)
            LOGGER.info("Deployment ${it.fullId} ports:")
            megawattExecutable.ports(it.fullId)
        }
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(StatusMojo::class.java)
    }
}
