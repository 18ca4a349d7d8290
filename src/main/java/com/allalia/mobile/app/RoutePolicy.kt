package com.allalia.mobile.app

import android.content.Context

// TEMPORARY compile stub, replaced by the Routes work.
object RoutePolicy {
    var userCountry: String? = null
        private set
    var userCountryOverride: UserCountryOverride = UserCountryOverride.AUTO
        private set
    val activeWhitelist: Set<String> get() = emptySet()

    fun init(context: Context) = Unit
    fun setDetectedCountry(country: String) { userCountry = country }
    fun setOverride(override: UserCountryOverride) { userCountryOverride = override }
    fun isRuUser(): Boolean = false
    fun addToWhitelist(domain: String) = Unit
    fun removeFromWhitelist(domain: String) = Unit
    fun resetWhitelist() = Unit
    fun forceForeignDomainSuffixes(): List<String> = emptyList()
    fun determineRoute(host: String, sniffedHost: String): RouteAction = RouteAction.DIRECT
}
