/*
 * Reads the package's recent process exit records from the system and keeps only crashes, native
 * crashes and ANRs. Each one is logged, and any trace it carries is saved as a text file under the
 * app's crash-reports directory. collect drives the work, and readTrace reduces a trace to
 * printable text with flush. After each save, the directory is pruned to the newest twenty files.
 * Any exception ends the whole pass with a warning.
 */
package tech.belrelix.ladybird

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.util.Log
import java.io.File

/**
 * Читает историю завершений процессов через
 * `getHistoricalProcessExitReasons`, пишет падения в лог и сохраняет
 * их трейсы в каталог crash-reports.
 */
object CrashReports {
    private const val TAG = "LadybirdCrash"
    private const val MAX_REPORTS_SAVED = 20
    private const val MAX_TRACE_BYTES = 128 * 1024

    fun collect(context: Context) {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // pid 0 asks for all processes of the package, with at most as many newest records as
            // are kept.
            val exits =
                am.getHistoricalProcessExitReasons(context.packageName, 0, MAX_REPORTS_SAVED)
            // The mkdirs result is ignored; if the directory is missing, the write below throws
            // and the catch ends the pass.
            val dir = File(context.filesDir, "crash-reports").apply { mkdirs() }
            for (info in exits) {
                val crash = isCrash(info.reason)
                if (!crash) continue
                val process = info.processName ?: "?"
                Log.e(
                    TAG,
                    "падение процесса $process: reason=${reasonName(info.reason)} " +
                        "status=${info.status} ts=${info.timestamp}",
                )
                // Records without a readable trace are still logged but not saved.
                val trace = readTrace(info) ?: continue
                // ключ - время + процесс: одно падение не дублируется
                val fileName = "${info.timestamp}-${process.replace(':', '_')}.txt"
                File(dir, fileName).writeText(trace)
                trace.lineSequence().take(14).forEach { Log.e(TAG, "  $it") }
                // Sorted newest first by modification time, every file after the first 20 is
                // deleted.
                dir.listFiles()?.sortedByDescending { it.lastModified() }
                    ?.drop(MAX_REPORTS_SAVED)?.forEach { it.delete() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "не удалось прочитать историю завершений: $e")
        }
    }

    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        else -> reason.toString()
    }

    private fun readTrace(info: ApplicationExitInfo): String? {
        try {
            val stream = info.traceInputStream ?: return null
            val buffer = stream.use {
                val bytes = ByteArray(MAX_TRACE_BYTES)
                var total = 0
                // At most 128 KiB is read; anything beyond that stays in the stream and is
                // dropped.
                while (total < bytes.size) {
                    val read = it.read(bytes, total, bytes.size - total)
                    // A read of -1 at end of stream, or 0, stops the loop.
                    if (read <= 0) break
                    total += read
                }
                bytes.copyOf(total)
            }
            // трейс может быть бинарным - оставляем только строки
            // из печатного ASCII
            val out = StringBuilder()
            val line = StringBuilder()
            for (b in buffer) {
                val c = b.toInt() and 0xff
                // Any byte outside printable ASCII, including newline and the bytes of multibyte
                // characters, ends the current run.
                if (c in 0x20..0x7e) {
                    line.append(c.toChar())
                } else {
                    flush(line, out)
                }
            }
            flush(line, out)
            // Null when no run survived, so collect saves nothing.
            return out.toString().takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            Log.w(TAG, "трейс недоступен: $e")
            return null
        }
    }

    // строки короче 6 символов отбрасываются
    private fun flush(line: StringBuilder, out: StringBuilder) {
        // For the runs abc and Hello world, only Hello world is appended, trimmed and followed by
        // a newline; the builder is then cleared for the next run.
        if (line.length >= 6) out.append(line.toString().trim()).append('\n')
        line.setLength(0)
    }

    /**
     * Other exit reasons, such as low memory or a signal, are skipped in collect.
     */
    private fun isCrash(reason: Int): Boolean = when (reason) {
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        -> true

        else -> false
    }
}
