package com.allalia.mobile.app

/**
 * One UDP association per relay, token and session.
 */
internal data class NativeUdpAssociationKey(
    val relayHost: String,
    val relayPort: Int,
    val token: String,
    val sessionId: String,
)
