/*
 * Holds a plugin's Maven coordinates from configuration and joins them as group:artifact:version.
 */
package com.atlassian.megawatt.config

import org.apache.maven.plugins.annotations.Parameter

class ExtraPlugin(
    @Parameter
    var groupId: String = "",

    @Parameter
    var artifactId: String = "",

    @Parameter
    var version: String = ""
) {
    fun coords() = "$groupId:$artifactId:$version"
}
