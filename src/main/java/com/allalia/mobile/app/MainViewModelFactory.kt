/*
 * Gives the view model provider a MainViewModel built on the preferences that the activity opens.
 */
package com.allalia.mobile.app

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the activity-scoped MainViewModel on the given preferences.
 */
class MainViewModelFactory(
    private val preferences: SharedPreferences
) : ViewModelProvider.Factory {
    /**
     * modelClass is never read: every request gets a MainViewModel, so this factory serves only
     * that class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(preferences) as T
}
