package com.allalia.mobile.app

/**
 * One IP echo service: its URL and the JSON keys that hold the IP and the country code.
 */
internal data class CountryProbe(
    val url: String,
    val ipKey: String,
    val countryKey: String,
)
