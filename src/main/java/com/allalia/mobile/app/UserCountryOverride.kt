package com.allalia.mobile.app

/**
 * The user's choice of country mode in Settings. AUTO follows the detected country.
 */
enum class UserCountryOverride {
    AUTO,
    RU,
    NON_RU,
}
