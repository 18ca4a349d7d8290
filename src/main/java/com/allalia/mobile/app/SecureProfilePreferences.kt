package com.allalia.mobile.app

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's private preferences that keep the imported profile.
 */
object SecureProfilePreferences {
    fun open(context: Context): SharedPreferences {
        val name = (context.applicationContext as AllaLiaApplication).profilePrefsName
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
