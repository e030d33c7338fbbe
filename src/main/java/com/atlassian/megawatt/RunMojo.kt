/*
 * Maven goal run, bound by default to pre-integration-test, brings up each product's deployment
 * and can keep following it afterwards. A deployment reported as running aborts the goal with an
 * exception, and one that exists but is stopped is only started. A new one is started and, if
 * installPlugins is set, gets the extra plugin files installed first and then the file at
 * installFilePath.
 */
package com.atlassian.megawatt

import java.io.File
import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.Parameter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Mojo(
    name = "run",
    requiresProject = false,
    defaultPhase = LifecyclePhase.PRE_INTEGRATION_TEST
)
class RunMojo : AbstractMegawattDeploymentAwareMojo() {

    @Parameter(property = "megawatt.tail.logs", defaultValue = "true", required = true)
    private var tailLogs = true

    @Parameter(property = "megawatt.wait", defaultValue = "false", required = true)
    private var wait = false

    override fun execute() {
        waitEachProduct {
            val running = megawattExecutable.deploymentIsRunning(it.fullId)
            val runned = megawattExecutable.deploymentRunned(it.fullId)
            // running is checked before runned, so a deployment for which both are true fails the
            // goal instead of being started again.
            if (running) {
                throw RuntimeException("Deployment ${it.fullId} exist and running! Please use mvn megawatt:attach to attach to the running instance!")
            } else if (runned) {
                LOGGER.info("Deployment ${it.fullId} already exists and stopped, starting up...")
                megawattExecutable.start(it.fullId)
            } else {
                LOGGER.info("Deployment ${it.fullId} hasn't been started yet, creating and starting up...")
                megawattExecutable.start(it.fullId)
                if (it.installPlugins) {
                    LOGGER.info("Installing extra plugins into ${it.fullId}...")
                    // A missing extra plugin file only logs a warning and is skipped, so the
                    // remaining files are still installed and the goal does not fail.
                    extraPluginsToInstall(it).forEach { file ->
                        if (file.exists()) {
                            megawattExecutable.install(it.fullId, file.absolutePath)
                        } else {
                            LOGGER.warn("Plugin file not found: ${file.path}")
                        }
                    }
                    if (File(installFilePath).exists()) {
                        megawattExecutable.install(it.fullId, installFilePath)
                    } else {
                        LOGGER.warn(
                            "Plugin file not found at $installFilePath! " +
                                "Please make sure it's built."
                        )
                    }
                }
            }
            LOGGER.info("Deployment ${it.fullId} is ready!")
            // With wait, watch goes to runConcurrently and logs is called directly when tailLogs
            // is set; without wait, only logs, if enabled, is handed to runConcurrently and watch
            // is never called.
            if (wait) {
                runConcurrently {
                    LOGGER.info("Start watching file changes in $installFilePath...")
                    megawattExecutable.watch(it.fullId, installFilePath)
                }
                if (tailLogs) {
                    LOGGER.info("Start tailing logs of ${it.fullId}...")
                    megawattExecutable.logs(it.fullId)
                }
            } else if (tailLogs) {
                runConcurrently { megawattExecutable.logs(it.fullId) }
            }
        }
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(RunMojo::class.java)
    }
}
