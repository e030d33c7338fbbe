/*
 * Wraps an external command-line executable and builds the argument list for each deployment
 * operation, then runs it through Apache Commons Exec. Every command line starts with the
 * executable path, then "-d" depPath and "-l" libPath, then the operation's own arguments.
 * Operations that only act go through runMegawattCmd, which streams output to the console under a
 * watchdog timeout. Queries that need text (status, library, version) go through ToStringExecutor,
 * which captures the output as a string. deploymentRunned, deploymentIsRunning and version then
 * search that text.
 */
package com.atlassian.megawatt

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.apache.commons.exec.CommandLine
import org.apache.commons.exec.DefaultExecutor
import org.apache.commons.exec.ExecuteException
import org.apache.commons.exec.ExecuteStreamHandler
import org.apache.commons.exec.ExecuteWatchdog
import org.apache.commons.exec.PumpStreamHandler
import org.slf4j.LoggerFactory

class MegawattExecutable(private val executablePath: String, private val libPath: String = "", private val depPath: String = "") {

    /**
     * Returns true when the status text lacks "deployment not found" and shows something "Exited "
     * or "Up ". That means the deployment was started at some point, whether or not it still runs.
     * proc receives the raw text first; PrintStatusOutput can be passed to echo it.
     */
    fun deploymentRunned(depName: String,
                         proc: (String) -> Unit = {}): Boolean {
        val statusOutput = statusOutput(depName)
        proc.invoke(statusOutput)
        return !statusOutput.contains("deployment not found")
                && (statusOutput.contains("Exited ") || statusOutput.contains("Up "))
    }

    /**
     * True only when some entry shows "Up " and none shows "Exited ", so a mix of running and
     * exited services counts as not running.
     */
    fun deploymentIsRunning(depName: String) = statusOutput(depName).let {
        !it.contains("Exited ") && it.contains("Up ")
    }

    /**
     * run gets the 20-minute timeout while create uses the 60-second default; both rethrow a
     * failed exit.
     */
    fun run(deployment: Deployment) = runOrCreate("run", deployment, RUN_TIMEOUT_MS)

    fun create(deployment: Deployment) = runOrCreate("create", deployment)

    fun restart(depName: String, svcList: Collection<String> = listOf()) {
        runMegawattCmd(DEFAULT_TIMEOUT_MS, depArgsWithSvc("restart", depName, svcList).toTypedArray())
    }

    fun stop(depName: String, svcList: Collection<String> = listOf()) {
        runMegawattCmd(DEFAULT_TIMEOUT_MS, depArgsWithSvc("stop", depName, svcList).toTypedArray())
    }

    fun rm(depName: String) = runMegawattCmd(EXTENDED_TIMEOUT_MS, arrayOf("rm", depName))

    /**
     * Uses the Long.MAX_VALUE timeout, so watching continues until the process ends or the JVM
     * shuts down.
     */
    fun watch(depName: String, targetFilePath: String, installToServices: Collection<String> = listOf()) {
        runMegawattCmd(INFINITY, installArgs(depName, targetFilePath, installToServices, "watch"))
    }

    fun install(depName: String, targetFilePath: String, installToServices: Collection<String> = listOf()) {
        runMegawattCmd(EXTENDED_TIMEOUT_MS, installArgs(depName, targetFilePath, installToServices, "install"), failOnError = true)
    }

    fun update() = runMegawattCmd(DEFAULT_TIMEOUT_MS, arrayOf("update"))

    fun statusOutput(depName: String) = executor("status", depName).executeToString()

    /**
     * "--attach" is appended after any service names, e.g. ["start", "dep", "web", "--attach"].
     */
    fun start(depName: String, svcList: Collection<String> = listOf(), attach: Boolean = false) {
        val extraArgs = depArgsWithSvc("start", depName, svcList)
        if (attach) {
            extraArgs.add("--attach")
        }
        runMegawattCmd(RUN_TIMEOUT_MS, extraArgs.toTypedArray())
    }

    fun status(depName: String) = runMegawattCmd(DEFAULT_TIMEOUT_MS, arrayOf("status", depName))

    fun ports(depName: String) = runMegawattCmd(DEFAULT_TIMEOUT_MS, arrayOf("ports", depName))

    fun open(depName: String) = runMegawattCmd(DEFAULT_TIMEOUT_MS, arrayOf("open", depName))

    fun debug(depName: String) = runMegawattCmd(DEFAULT_TIMEOUT_MS, arrayOf("debug", depName))

    fun exec(vararg args: String) {
        runMegawattCmd(DEFAULT_TIMEOUT_MS, args)
    }

    /**
     * product and config are both appended only when product is non-empty, so a config given
     * without a product is not passed.
     */
    fun libraryOutput(product: String = "", config: String = ""): String {
        val extraArgs = mutableListOf<String>()
        if (product != "") {
            extraArgs.add(product)
        }
        if (product != "") {
            extraArgs.add(config)
        }

        val args = arrayOf("library", *extraArgs.toTypedArray())
        return executor(*args).executeToString()
    }

    /**
     * With wait set, "--follow" is passed, and the unbounded timeout lets the log stream run until
     * the process ends.
     */
    fun logs(depName: String, wait: Boolean = true) {
        val extraArgs = when {
            wait -> arrayOf("--follow")
            else -> arrayOf()
        }
        runMegawattCmd(INFINITY, arrayOf("logs", depName, *extraArgs))
    }

    fun versionOutput() = executor("-v").executeToString()

    /**
     * Takes the first capture group of VERSION_REGEX, the dotted digits between "version" and ";".
     * If nothing matches, it returns an empty string.
     */
    fun version(): String {
        val result = VERSION_REGEX.find(versionOutput())
        return result?.groups?.get(1)?.value ?: ""
    }

    /**
     * Builds a new executor per call with a watchdog of timeoutMs, plus a JVM shutdown hook that
     * destroys the process. An ExecuteException, from a non-zero exit or a watchdog kill, is
     * logged with the joined args. It is swallowed unless failOnError is true, so callers without
     * that flag see no error.
     */
    private fun runMegawattCmd(timeoutMs: Long,
                               args: Array<out String>,
                               streamHandler: ExecuteStreamHandler = PumpStreamHandler(),
                               failOnError: Boolean = false) {
        val proc = executor()
        proc.setWatchdog(ExecuteWatchdog(timeoutMs))
        // kill the running process when the JVM shuts down
        Runtime.getRuntime().addShutdownHook(Thread {
            proc.watchdog.destroyProcess()
        })
        proc.streamHandler = streamHandler
        try {
            proc.execute(cmdLine(*args))
        } catch (e: ExecuteException) {
            LOGGER.error("Failed to run Megawatt with args '${args.joinToString("', '")}'", e)
            if (failOnError) throw e
        }
    }

    private fun executor(vararg args: String) = ToStringExecutor(cmdLine(*args))

    /**
     * The fixed "-d"/"-l" options always come before the operation; the operation's arguments are
     * added with quoting handling turned off.
     */
    private fun cmdLine(vararg args: String) =
        CommandLine(executablePath)
            .addArguments(arrayOf("-d", depPath, "-l", libPath))
            .addArguments(args, false)

    /**
     * Positional arguments come first (cmd, name, product, config, version), then optional flags;
     * empty strings and non-positive ports are left out. Example: port 8080 and variables {A=1}
     * give ["run", name, product, config, version, "--port", "8080", "--var", "A=1"].
     */
    private fun runOrCreate(cmd: String, dep: Deployment, timeout: Long = DEFAULT_TIMEOUT_MS) {
        val extraArgs = mutableListOf<String>()
        if (dep.version2.isNotEmpty()) {
            extraArgs.add(dep.version2)
        }
        if (dep.host.isNotEmpty()) {
            extraArgs.addAll(listOf("--host", dep.host))
        }
        if (dep.jvmArgs.isNotEmpty()) {
            extraArgs.addAll(listOf("--jvmargs", dep.jvmArgs))
        }
        if (dep.port > 0) {
            extraArgs.addAll(listOf("--port", dep.port.toString()))
        }
        if (dep.port2 > 0) {
            extraArgs.addAll(listOf("--port2", dep.port2.toString()))
        }
        if (dep.variables.isNotEmpty()) {
            extraArgs.addAll(dep.variables.flatMap { listOf("--var", "${it.key}=${it.value}") })
        }
        if (dep.extraHosts.isNotEmpty()) {
            extraArgs.addAll(dep.extraHosts.flatMap { listOf("--extrahost", "${it.key}:${it.value}") })
        }
        if (dep.extraFiles.isNotEmpty()) {
            extraArgs.addAll(dep.extraFiles.flatMap { listOf("--extrafile", it) })
        }
        if (dep.network.isNotEmpty()) {
            extraArgs.addAll(listOf("--net", dep.network))
        }
        val args = listOf(cmd, dep.name, dep.product, dep.config, dep.version) + extraArgs
        runMegawattCmd(timeout, args.toTypedArray(), failOnError = true)
    }

    /**
     * With an empty svcList, only cmd and depName are returned; otherwise each service name
     * follows as its own argument.
     */
    private fun depArgsWithSvc(cmd: String, depName: String, svcList: Collection<String>): MutableList<String> {
        val extraArgs = mutableListOf(cmd, depName)
        if (svcList.isNotEmpty()) {
            extraArgs.addAll(svcList)
        }
        return extraArgs
    }

    /**
     * Produces "with depName install|watch path", plus "-s" and the services joined by commas,
     * e.g. ["with", "d", "install", "/x.jar", "-s", "a,b"].
     */
    private fun installArgs(depName: String,
                            targetFilePath: String,
                            installToServices: Collection<String>,
                            integrationArg: String): Array<String> {
        val args = mutableListOf("with", depName, integrationArg, targetFilePath)
        if (installToServices.isNotEmpty()) {
            args.addAll(listOf("-s", installToServices.joinToString(","))
            )
        }
        return args.toTypedArray()
    }

    /**
     * Function object that prints status output to stdout, for use as the proc argument of
     * deploymentRunned.
     */
    internal object PrintStatusOutput : (String) -> Unit {
        override fun invoke(it: String) {
            println(it)
        }
    }

    /**
     * executeToString runs the command on a new DefaultExecutor, pumping its output and error into
     * a buffer. An ExecuteException from a non-zero exit is ignored, and whatever was captured is
     * returned as text in the platform default charset.
     */
    class ToStringExecutor(private val command: CommandLine) : DefaultExecutor() {

        fun executeToString(): String {
            val outputStream = ByteArrayOutputStream()
            try {
                DefaultExecutor().apply {
                    streamHandler = PumpStreamHandler(outputStream)
                }.execute(command)
            } catch (e: ExecuteException) {
            }
            return outputStream.toString()
        }
    }

    /**
     * Timeouts in milliseconds: 20 minutes for run and start, 2 minutes for rm and install, 60
     * seconds otherwise; INFINITY is used for watch and logs.
     */
    companion object {
        private val INFINITY = Long.MAX_VALUE
        private val RUN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(20 * 60)
        private val EXTENDED_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(2 * 60)
        private val DEFAULT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(60)
        private val VERSION_REGEX = ".+version\\s*([\\d.]+);".toRegex()
        private val LOGGER = LoggerFactory.getLogger(MegawattExecutable::class.java)
    }

}
