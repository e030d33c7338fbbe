/*
 * Maven goal watch, for each product with installPlugins set, installs the file at installFilePath
 * and only then calls watch on that same path.
 */
package com.atlassian.megawatt

import org.apache.maven.plugins.annotations.Mojo

@Mojo(
    name = "watch",
    requiresProject = false
)
class WatchMojo : AbstractMegawattDeploymentAwareMojo() {
    override fun execute() {
        waitEachProduct {
            if (it.installPlugins) {
                megawattExecutable.install(it.fullId, installFilePath)
                megawattExecutable.watch(it.fullId, installFilePath)
            }
        }
    }
}
