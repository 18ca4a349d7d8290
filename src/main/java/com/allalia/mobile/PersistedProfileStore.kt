package com.allalia.mobile

import android.content.SharedPreferences

// TEMPORARY compile stub, replaced by the Profile work.
data class PersistedProfile(val connectionCode: String)

class PersistedProfileStore(private val preferences: SharedPreferences) {
    fun read(): PersistedProfile? = null
}
