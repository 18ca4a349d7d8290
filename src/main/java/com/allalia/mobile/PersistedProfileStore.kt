package com.allalia.mobile

import android.content.SharedPreferences

/**
 * The saved profile: the connection code as MobileClientStore keeps it.
 */
data class PersistedProfile(val connectionCode: String)

/**
 * Keeps the imported connection code in the given preferences under one key.
 */
class PersistedProfileStore(private val preferences: SharedPreferences) {
    private companion object {
        const val KEY_CONNECTION_CODE = "connection_code"
    }

    /**
     * Null when no code was saved.
     */
    fun read(): PersistedProfile? =
        preferences.getString(KEY_CONNECTION_CODE, null)?.let { PersistedProfile(it) }

    fun save(profile: PersistedProfile) {
        preferences.edit().putString(KEY_CONNECTION_CODE, profile.connectionCode).apply()
    }
}
