package com.atlassian.megawatt

internal class MegawattExecutableRunMegawattCmdClosure(private val proc: MegawattExecutable.ToStringExecutor) : Runnable {
    override fun run() {
        proc.watchdog.destroyProcess()
    }
}
