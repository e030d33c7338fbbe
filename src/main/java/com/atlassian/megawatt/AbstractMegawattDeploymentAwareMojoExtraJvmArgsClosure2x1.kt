package com.atlassian.megawatt

internal object AbstractMegawattDeploymentAwareMojoExtraJvmArgsClosure2x1 : (Map.Entry<String, String>) -> String {
    override fun invoke(entry: Map.Entry<String, String>): String {
        return "-D" + entry.key + "=\"" + entry.value + '"'
    }
}
