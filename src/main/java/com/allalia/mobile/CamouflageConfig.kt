/*
 * Immutable camouflage settings; ConnectionCodeParser fills every field and falls back to plain
 * mode.
 */
package com.allalia.mobile

data class CamouflageConfig(
    val mode: String,
    val serverName: String?,
    val alpn: List<String>,
    val wsHost: String?,
    val wsPath: String?,
)
