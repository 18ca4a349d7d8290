package com.allalia.mobile.app

import com.allalia.mobile.ImportedConnectionProfile
import java.net.Socket

// TEMPORARY compile stub, replaced by the Relay work.
internal object AndroidRelayTransport {
    fun openControlSession(
        profile: ImportedConnectionProfile,
        socketProtector: (Socket) -> Unit,
        onSessionClosed: (String) -> Unit,
    ): AndroidRelayControlSession = TODO()

    fun openExitControlSession(
        profile: ImportedConnectionProfile,
        socketProtector: (Socket) -> Unit,
        onSessionClosed: (String) -> Unit,
    ): AndroidRelayControlSession = TODO()

    fun closeControlSession(session: AndroidRelayControlSession?) = Unit

    fun openMuxTransport(
        profile: ImportedConnectionProfile,
        entrySessionId: String,
        protectSocket: (Socket) -> Unit,
    ): Socket = TODO()

    fun openExitStream(
        profile: ImportedConnectionProfile,
        sessionId: String,
        targetHost: String,
        targetPort: Int,
        protectSocket: (Socket) -> Unit,
    ): Socket = TODO()

    fun closePacketTunnelSession(session: AndroidRelayPacketTunnelSession?) = Unit
}
