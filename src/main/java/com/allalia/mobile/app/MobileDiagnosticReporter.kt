package com.allalia.mobile.app

import android.content.Context
import android.os.DropBoxManager

/**
 * Hands the diagnostic log's errors to the system's DropBoxManager, which keeps them for the
 * device's bug reports. Errors reported before init are dropped.
 */
internal object MobileDiagnosticReporter {
    private const val DROPBOX_TAG = "allalia_mobile_error"

    @Volatile
    private var dropBox: DropBoxManager? = null

    fun init(context: Context) {
        dropBox = context.getSystemService(DropBoxManager::class.java)
    }

    fun report(level: String, message: String) {
        if (level != "ERROR") {
            return
        }
        // Like the log file, a failed report is ignored.
        runCatching { dropBox?.addText(DROPBOX_TAG, message) }
    }
}
