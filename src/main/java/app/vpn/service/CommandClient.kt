/*
 * execute closes any running child before starting the next. close asks the child to end, waits up
 * to a second, then kills it forcibly and waits until it is gone.
 */
package app.vpn.service

import java.util.concurrent.TimeUnit

/** Runs the core as a child process: one at a time, its output discarded so it never blocks. */
class CommandClient {
    private var process: java.lang.Process? = null

    @Synchronized
    fun execute(command: List<String>) {
        close()
        process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    @Synchronized
    fun close() {
        process?.let {
            it.destroy()
            if (!it.waitFor(1, TimeUnit.SECONDS)) it.destroyForcibly().waitFor()
        }
        process = null
    }
}
