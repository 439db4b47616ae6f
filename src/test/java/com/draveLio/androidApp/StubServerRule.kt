package com.draveLio.androidApp

import java.io.File

/**
 * Starts the stand-in server (stubs/server/start.sh) once per test JVM and stops it when the JVM
 * exits. The surefire argLine points the JVM's hosts file and trust store at it.
 */
object StubServerRule {
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val script = File("stubs/server/start.sh")
        val process = ProcessBuilder("bash", script.path).inheritIO().start()
        // A failed start throws before started is set, so the next call runs the script again.
        check(process.waitFor() == 0) { "stub server did not start" }
        started = true
        Runtime.getRuntime().addShutdownHook(Thread {
            ProcessBuilder("bash", script.path, "stop").inheritIO().start().waitFor()
        })
    }
}
