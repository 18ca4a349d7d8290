package com.allalia.mobile.app

import android.content.Context

// TEMPORARY compile stub, replaced by the Service work.
internal object MobileDiagnosticReporter {
    fun init(context: Context) = Unit
    fun report(level: String, message: String) = Unit
}
