package com.ixvoria.inject.inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Runs shell commands as root through `su -c`. Every command PowerTune sends goes through here.
 */
object ShellExec {

    /** Shell access there is: none, or root through su. */
    enum class Kind { NONE, ROOT }

    /** One command's result: [ok] is exit status 0, [out] is stdout, [text] stdout and stderr. */
    data class Result(val ok: Boolean, val out: String, val text: String)

    /**
     * ROOT when su runs a command, NONE when su is missing or refuses. Not cached: root can be
     * granted or taken back between calls.
     */
    suspend fun kind(): Kind = if (run("true").ok) Kind.ROOT else Kind.NONE

    /**
     * Runs [cmd] as root with `su -c`, off the caller's thread. A su that cannot be started
     * gives a result that is not ok.
     */
    suspend fun run(cmd: String): Result = withContext(Dispatchers.IO) {
        try {
            val p = ProcessBuilder("su", "-c", cmd).start()
            p.outputStream.close()
            // stderr is read alongside stdout so neither pipe can fill up and hang su.
            val err = async { p.errorStream.bufferedReader().readText() }
            val out = p.inputStream.bufferedReader().readText()
            val text = out + err.await()
            Result(p.waitFor() == 0, out, text)
        } catch (e: IOException) {
            Result(false, "", e.message ?: "")
        }
    }
}
