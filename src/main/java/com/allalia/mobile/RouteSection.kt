package com.allalia.mobile

/**
 * One relay of a connection code: where its control and data connections go.
 */
data class RouteSection(
    val controlHost: String,
    val controlPort: Int,
    val dataHost: String,
    val dataPort: Int,
)
