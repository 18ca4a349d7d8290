/*
 * Sends diagnostic lines to logcat, MobileDiagnosticReporter and a file in the app's files
 * directory. Before init sets logFile, messages reach only logcat and the reporter. File writes
 * run on one background thread, so lines are appended in call order off the caller's thread.
 */
package com.allalia.mobile.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

internal object MobileDiagnosticLog {
    private const val TAG = "AllaLiaMobile"
    private const val MAX_BYTES = 512 * 1024
    private val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val executor = Executors.newSingleThreadExecutor()
    @Volatile
    private var logFile: File? = null

    fun init(context: Context) {
        MobileDiagnosticReporter.init(context)
        logFile = File(context.filesDir, "allalia-mobile-diagnostic.log")
        info("diagnostic_log_ready ${logFile?.absolutePath.orEmpty()}")
    }

    fun info(message: String) = write("INFO", message)
    fun warn(message: String) = write("WARN", message)
    fun error(message: String, error: Throwable? = null) {
        val details = error?.let { ": ${it.message ?: it.javaClass.simpleName}" }.orEmpty()
        write("ERROR", message + details)
    }

    fun path(): String = logFile?.absolutePath.orEmpty()

    private fun write(level: String, message: String) {
        // The timestamp is taken on the caller's thread, and the shared SimpleDateFormat is locked
        // because it is not thread-safe.
        val line = "${synchronized(timestamp) { timestamp.format(Date()) }} $level $message\n"
        when (level) {
            "ERROR" -> Log.e(TAG, message)
            "WARN" -> Log.w(TAG, message)
            else -> Log.i(TAG, message)
        }
        MobileDiagnosticReporter.report(level, message)
        val file = logFile ?: return
        executor.execute {
            // File errors are ignored, so a failed write drops only that line.
            runCatching {
                // Once the file grows past 512 KiB it is emptied before the next append, so all
                // earlier lines are lost.
                if (file.exists() && file.length() > MAX_BYTES) {
                    file.writeText("")
                }
                file.appendText(line)
            }
        }
    }
}
