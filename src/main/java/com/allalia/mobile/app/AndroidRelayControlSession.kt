/*
 * Groups a relay control session's id, socket, mode flag and description with the stop flag and
 * thread of its heartbeat.
 */
package com.allalia.mobile.app

import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

internal data class AndroidRelayControlSession(
    val sessionId: String,
    val socket: Socket,
    val wsMode: Boolean,
    val description: String,
    val heartbeatStop: AtomicBoolean,
    val heartbeatThread: Thread,
)
