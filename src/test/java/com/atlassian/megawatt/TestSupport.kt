package com.atlassian.megawatt

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.concurrent.thread

val STUBS: String = File("stubs").absolutePath

/** A library, a deployments folder and a jar to install, in a temporary folder. */
class Workspace(dir: File) {
    val lib = File(dir, "lib")
    val dep = File(dir, "dep")
    val jar = File(dir, "app.jar").apply { writeText("app") }
    val megawatt = MegawattExecutable("$STUBS/megawatt", lib.path, dep.path)

    /** Sets the mojo's parameters by field name, as Maven injects them, pointed at stubs/megawatt. */
    fun <T : AbstractMegawattMojo> mojo(mojo: T, vararg params: Pair<String, Any?>): T {
        val defaults = mutableMapOf<String, Any?>(
            "megawattBinaryDownload" to false, "megawattBinaryCachePath" to STUBS,
            "libraryPath" to lib.path, "deploymentsPath" to dep.path, "installFilePath" to jar.path
        )
        // Only deployment-aware mojos declare these fields; setField would throw on any other
        // mojo.
        if (mojo is AbstractMegawattDeploymentAwareMojo) {
            defaults += mapOf("instanceId" to "app", "product" to "jira", "config" to "default")
        }
        (defaults + params).forEach { (name, value) -> setField(mojo, name, value) }
        return mojo
    }

    /** Creates and starts deployment "app" of jira/default (services jira and postgres). */
    fun started(): Workspace = apply {
        megawatt.update()
        megawatt.run(Deployment("app", "jira", "default", "latest"))
    }

    /**
     * Keeps only the text before " since", so "Up since ..." gives "Up".
     */
    fun state(name: String, service: String) = File(dep, "$name/state/$service").readText().substringBefore(" since").trim()
    fun recorded(name: String) = File(dep, "$name/deployment").readLines()
    fun log(name: String) = File(dep, "$name/log").readText()
    fun installed(name: String, service: String) = File(dep, "$name/plugins/$service/app.jar").exists()
}

fun setField(target: Any, name: String, value: Any?) {
    // Searches superclasses too, since mojo parameters may be declared there; the nearest
    // declaring class wins, and first() throws if none has the name.
    val field = generateSequence<Class<*>>(target.javaClass) { it.superclass }
        .mapNotNull { c -> c.declaredFields.firstOrNull { it.name == name } }
        .first()
    field.isAccessible = true
    field.set(target, value)
}

fun captureOut(block: () -> Unit): String {
    val original = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
        block()
    } finally {
        // Restored in finally so a failing block doesn't leave System.out redirected.
        System.setOut(original)
    }
    return buffer.toString()
}

/** Runs a goal that follows the deployment, then stops the deployment and waits for the goal to end. */
fun followUntilStopped(ws: Workspace, name: String, goal: () -> Unit, whileFollowing: () -> Unit = {}) {
    // The goal blocks while following, so it runs on its own thread until the stop below ends it.
    val follower = thread { goal() }
    whileFollowing()
    ws.megawatt.stop(name)
    follower.join(15_000)
    check(!follower.isAlive) { "goal still following after the deployment stopped" }
}

fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // An exception from the condition counts as not yet true; polls every 100 ms for up to 10 s.
    while (!runCatching(condition).getOrDefault(false)) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(100)
    }
}
