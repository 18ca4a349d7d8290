package com.allalia.mobile.app

/**
 * A connection code that reached the app from outside, and how: "deep-link" or "shared-text".
 */
internal data class IncomingConnectionCode(
    val code: String,
    val source: String,
)
