package com.allalia.mobile.app

import java.net.DatagramSocket

// TEMPORARY compile stub, replaced by the Relay work.
internal class NativeUdpAssociation(
    private val relayHost: String,
    private val relayPort: Int,
    private val clientToken: String,
    private val sessionId: String,
    private val protectDatagramSocket: (DatagramSocket) -> Unit,
) {
    fun start() = Unit
    fun close() = Unit
}
