package com.allalia.mobile.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Decides where a domain goes: the user's country mode, the detected country and the two
 * whitelists (one for the Russian mode, one for the other). Kept in its own preferences; every
 * change is saved at once, so the Settings screen and the VPN service see the same state and it
 * holds across restarts.
 */
object RoutePolicy {
    private const val PREFS_NAME = "allalia_route_policy"
    private const val KEY_DETECTED_COUNTRY = "detected_country"
    private const val KEY_OVERRIDE = "country_override"
    private const val KEY_WHITELIST_RU = "whitelist_ru"
    private const val KEY_WHITELIST_NON_RU = "whitelist_non_ru"

    /**
     * Russian services that work better without the VPN; the Russian whitelist starts with them.
     */
    private val DEFAULT_RU_WHITELIST = setOf(
        "yandex.ru",
        "yandex.net",
        "ya.ru",
        "vk.com",
        "userapi.com",
        "mail.ru",
        "ok.ru",
        "gosuslugi.ru",
        "sberbank.ru",
        "ozon.ru",
        "wildberries.ru",
        "avito.ru",
    )

    /**
     * Services that refuse Russian addresses: they always leave abroad, even when whitelisted or
     * under a Russian suffix.
     */
    private val FORCE_FOREIGN_DOMAIN_SUFFIXES = listOf(
        "openai.com",
        "chatgpt.com",
        "claude.ai",
        "spotify.com",
    )

    @Volatile
    private var preferences: SharedPreferences? = null

    /**
     * The country code last detected from the public IP, or null when never detected.
     */
    @Volatile
    var userCountry: String? = null
        private set

    @Volatile
    var userCountryOverride: UserCountryOverride = UserCountryOverride.AUTO
        private set

    @Volatile
    private var ruWhitelist: Set<String> = DEFAULT_RU_WHITELIST

    @Volatile
    private var nonRuWhitelist: Set<String> = emptySet()

    /**
     * The whitelist of the current country mode.
     */
    val activeWhitelist: Set<String> get() = if (isRuUser()) ruWhitelist else nonRuWhitelist

    @Synchronized
    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        preferences = prefs
        userCountry = prefs.getString(KEY_DETECTED_COUNTRY, null)
        userCountryOverride = prefs.getString(KEY_OVERRIDE, null)?.let(UserCountryOverride::valueOf)
            ?: UserCountryOverride.AUTO
        // A list never saved is still at its start value.
        ruWhitelist = prefs.getStringSet(KEY_WHITELIST_RU, null)?.toSet() ?: DEFAULT_RU_WHITELIST
        nonRuWhitelist = prefs.getStringSet(KEY_WHITELIST_NON_RU, null)?.toSet() ?: emptySet()
    }

    @Synchronized
    fun setDetectedCountry(country: String) {
        userCountry = country
        preferences?.edit()?.putString(KEY_DETECTED_COUNTRY, country)?.apply()
    }

    @Synchronized
    fun setOverride(override: UserCountryOverride) {
        userCountryOverride = override
        preferences?.edit()?.putString(KEY_OVERRIDE, override.name)?.apply()
    }

    /**
     * RU and NON_RU decide by themselves; AUTO follows the detected country, and an unknown
     * country counts as not Russian.
     */
    fun isRuUser(): Boolean = when (userCountryOverride) {
        UserCountryOverride.RU -> true
        UserCountryOverride.NON_RU -> false
        UserCountryOverride.AUTO -> userCountry == "RU"
    }

    @Synchronized
    fun addToWhitelist(domain: String) = saveActiveWhitelist(activeWhitelist + domain)

    @Synchronized
    fun removeFromWhitelist(domain: String) = saveActiveWhitelist(activeWhitelist - domain)

    /**
     * The Russian list goes back to its built-in domains; the other list is emptied.
     */
    @Synchronized
    fun resetWhitelist() = saveActiveWhitelist(if (isRuUser()) DEFAULT_RU_WHITELIST else emptySet())

    fun forceForeignDomainSuffixes(): List<String> = FORCE_FOREIGN_DOMAIN_SUFFIXES

    /**
     * Picks the route in the same order as the rules SingBoxConfigBuilder writes: forced-foreign
     * suffixes, then the whitelist, then the Russian suffixes, then the user's foreign route. The
     * sniffed name is used when there is one. A suffix matches the name itself and its subdomains.
     */
    fun determineRoute(host: String, sniffedHost: String): RouteAction {
        val name = sniffedHost.ifBlank { host }.lowercase()
        val foreignRoute = if (isRuUser()) RouteAction.FOREIGN_DOUBLE else RouteAction.FOREIGN_SINGLE
        return when {
            matchesAny(name, FORCE_FOREIGN_DOMAIN_SUFFIXES) -> foreignRoute
            matchesAny(name, activeWhitelist) -> RouteAction.DIRECT
            matchesAny(name, SingBoxConfigBuilder.RU_DOMAIN_SUFFIXES) -> RouteAction.RU_SINGLE
            else -> foreignRoute
        }
    }

    private fun matchesAny(name: String, suffixes: Collection<String>): Boolean =
        suffixes.any { suffix ->
            val s = suffix.lowercase()
            name == s || name.endsWith(".$s")
        }

    private fun saveActiveWhitelist(whitelist: Set<String>) {
        val key = if (isRuUser()) {
            ruWhitelist = whitelist
            KEY_WHITELIST_RU
        } else {
            nonRuWhitelist = whitelist
            KEY_WHITELIST_NON_RU
        }
        preferences?.edit()?.putStringSet(key, whitelist.toSet())?.apply()
    }
}
