/*
 * Application subclass that initializes MobileDiagnosticLog with itself as soon as the process's
 * application object is created.
 */
package com.allalia.mobile.app

import android.app.Application

class AllaLiaApplication : Application() {
    val profilePrefsName = "allalia_secure_profile"

    override fun onCreate() {
        super.onCreate()
        MobileDiagnosticLog.init(this)
    }
}
