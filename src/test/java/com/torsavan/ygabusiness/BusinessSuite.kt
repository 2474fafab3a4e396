package com.torsavan.ygabusiness

import java.io.File
import org.json.JSONObject

/** The stub business-suite server (stubs/server) as its own process, serving the given notices. */
class BusinessSuite(notices: String) : AutoCloseable {
    val noticesFile: File = File.createTempFile("notices", ".tsv").apply { writeText(notices) }
    private val registrationsFile = File.createTempFile("registrations", ".jsonl")
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/server/BusinessSuiteServer.java",
        "target/stub.p12", "changeit", noticesFile.path, registrationsFile.path,
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()

    init {
        check(process.inputStream.bufferedReader().readLine() == "ready") { "the stub server did not start" }
    }

    /** The registrations received so far, once there are at least [count] (10 s at most). */
    fun registrations(count: Int): List<JSONObject> {
        val deadline = System.currentTimeMillis() + 10_000
        while (registrationsFile.readLines().size < count && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return registrationsFile.readLines().map(::JSONObject)
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
