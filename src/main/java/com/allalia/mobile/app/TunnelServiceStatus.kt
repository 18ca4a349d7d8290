/*
 * Immutable status value pairing a tunnel state and message with optional client IP and country.
 */
package com.allalia.mobile.app

data class TunnelServiceStatus(
    val state: TunnelServiceState,
    val message: String,
    val clientIp: String? = null,
    val clientCountry: String? = null,
)
