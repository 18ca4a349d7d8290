package com.allalia.mobile.app

import android.os.Build
import android.util.Base64
import com.allalia.mobile.CamouflageConfig
import com.allalia.mobile.ImportedConnectionProfile
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import org.json.JSONObject

/**
 * Opens the TCP connections to the entry and exit relays. Each one is protected before it
 * connects, wears the code's camouflage, then sends one JSON request line and reads the relay's
 * one-line answer; an answer with "error" throws with the relay's reason.
 */
internal object AndroidRelayTransport {
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val HANDSHAKE_TIMEOUT_MS = 10_000
    private const val HEARTBEAT_INTERVAL_MS = 15_000

    fun openControlSession(
        profile: ImportedConnectionProfile,
        socketProtector: (Socket) -> Unit,
        onSessionClosed: (String) -> Unit,
    ): AndroidRelayControlSession = openSession(
        role = "Entry",
        profile = profile,
        host = profile.entry.controlHost,
        port = profile.entry.controlPort,
        token = profile.clientToken,
        protectSocket = socketProtector,
        onSessionClosed = onSessionClosed,
    )

    fun openExitControlSession(
        profile: ImportedConnectionProfile,
        socketProtector: (Socket) -> Unit,
        onSessionClosed: (String) -> Unit,
    ): AndroidRelayControlSession = openSession(
        role = "Exit",
        profile = profile,
        host = profile.exit.controlHost,
        port = profile.exit.controlPort,
        token = profile.exitClientToken ?: error("exit_client_token is missing."),
        protectSocket = socketProtector,
        onSessionClosed = onSessionClosed,
    )

    /**
     * The stop flag is set before the socket is closed, so the heartbeat thread that the close
     * wakes reports nothing. A null session is ignored.
     */
    fun closeControlSession(session: AndroidRelayControlSession?) {
        if (session == null) return
        session.heartbeatStop.set(true)
        runCatching { session.socket.close() }
        session.heartbeatThread.interrupt()
    }

    /**
     * Returns the socket right after the entry's acceptance line, ready for the MUX frames.
     */
    fun openMuxTransport(
        profile: ImportedConnectionProfile,
        entrySessionId: String,
        protectSocket: (Socket) -> Unit,
    ): Socket = connect(
        host = profile.entry.dataHost,
        port = profile.entry.dataPort,
        camouflage = profile.transport.camouflage,
        protectSocket = protectSocket,
        request = JSONObject()
            .put("cmd", "mux")
            .put("session_id", entrySessionId)
            .put("token", profile.clientToken),
    ).first

    /**
     * Returns the socket once the exit has connected to the target; from then on it carries the
     * target's bytes both ways.
     */
    fun openExitStream(
        profile: ImportedConnectionProfile,
        sessionId: String,
        targetHost: String,
        targetPort: Int,
        protectSocket: (Socket) -> Unit,
    ): Socket = connect(
        host = profile.exit.dataHost,
        port = profile.exit.dataPort,
        camouflage = profile.transport.camouflage,
        protectSocket = protectSocket,
        request = JSONObject()
            .put("cmd", "connect")
            .put("session_id", sessionId)
            .put("token", profile.exitClientToken ?: error("exit_client_token is missing."))
            .put("target_host", targetHost)
            .put("target_port", targetPort),
    ).first

    fun closePacketTunnelSession(session: AndroidRelayPacketTunnelSession?) = Unit

    private fun openSession(
        role: String,
        profile: ImportedConnectionProfile,
        host: String,
        port: Int,
        token: String,
        protectSocket: (Socket) -> Unit,
        onSessionClosed: (String) -> Unit,
    ): AndroidRelayControlSession {
        val camouflage = profile.transport.camouflage
        val (socket, answer) = connect(
            host = host,
            port = port,
            camouflage = camouflage,
            protectSocket = protectSocket,
            request = JSONObject()
                .put("cmd", "session")
                .put("token", token)
                .putOpt("code_token", profile.codeToken)
                .putOpt("relay_token", profile.relayToken),
        )
        val sessionId = answer.getString("session_id")
        val stop = AtomicBoolean(false)
        val heartbeat = Thread({
            val reason = try {
                heartbeat(socket, stop)
            } catch (error: Exception) {
                error.message ?: error.javaClass.simpleName
            }
            // Whoever sets the flag first owns the end: closeControlSession, or this one report.
            if (stop.compareAndSet(false, true)) {
                runCatching { socket.close() }
                MobileDiagnosticLog.warn("relay_control_closed role=$role reason=$reason")
                onSessionClosed(reason)
            }
        }, "relay-heartbeat-$role").apply { isDaemon = true }
        heartbeat.start()
        return AndroidRelayControlSession(
            sessionId = sessionId,
            socket = socket,
            wsMode = camouflage.mode == "websocket" || camouflage.mode == "ws+tls",
            description = "$role $host:$port, session $sessionId (${camouflage.mode}).",
            heartbeatStop = stop,
            heartbeatThread = heartbeat,
        )
    }

    /**
     * Reads the relay's lines. A quiet interval sends a ping, and a second one with no answer ends
     * the session. Returns the reason once the connection ends.
     */
    private fun heartbeat(socket: Socket, stop: AtomicBoolean): String {
        socket.soTimeout = HEARTBEAT_INTERVAL_MS
        val input = socket.getInputStream()
        var pingSent = false
        while (!stop.get()) {
            try {
                readLine(input) ?: return "relay closed the control connection"
                pingSent = false
            } catch (_: SocketTimeoutException) {
                if (pingSent) return "heartbeat timed out"
                writeLine(socket, JSONObject().put("cmd", "ping").toString())
                pingSent = true
            }
        }
        return "closed"
    }

    private fun connect(
        host: String,
        port: Int,
        camouflage: CamouflageConfig,
        protectSocket: (Socket) -> Unit,
        request: JSONObject,
    ): Pair<Socket, JSONObject> {
        val raw = Socket()
        try {
            protectSocket(raw)
            raw.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            raw.soTimeout = HANDSHAKE_TIMEOUT_MS
            val socket = if (camouflage.mode == "tls" || camouflage.mode == "ws+tls") {
                wrapTls(raw, host, port, camouflage)
            } else {
                raw
            }
            if (camouflage.mode == "websocket" || camouflage.mode == "ws+tls") {
                upgradeToWebSocket(socket, host, camouflage)
            }
            writeLine(socket, request.toString())
            val answer = JSONObject(readLine(socket.getInputStream()) ?: throw EOFException("Relay closed the connection."))
            answer.optString("error").takeIf { it.isNotEmpty() }?.let { throw IllegalStateException(it) }
            socket.soTimeout = 0
            return socket to answer
        } catch (error: Exception) {
            runCatching { raw.close() }
            throw error
        }
    }

    /**
     * Uses the platform's default TLS context. server_name, or the host when the code gives none,
     * goes out as the SNI. ALPN exists from API 29 on.
     */
    private fun wrapTls(raw: Socket, host: String, port: Int, camouflage: CamouflageConfig): Socket {
        val socket = SSLContext.getDefault().socketFactory.createSocket(raw, camouflage.serverName ?: host, port, true) as SSLSocket
        socket.sslParameters = socket.sslParameters.apply {
            camouflage.serverName?.let { serverNames = listOf(SNIHostName(it)) }
            if (camouflage.alpn.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) applicationProtocols = camouflage.alpn.toTypedArray()
        }
        socket.startHandshake()
        return socket
    }

    /**
     * After the 101 answer the connection carries the protocol's bytes as they are, without
     * WebSocket frames. The headers are read up to the blank line and no further.
     */
    private fun upgradeToWebSocket(socket: Socket, host: String, camouflage: CamouflageConfig) {
        val key = Base64.encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
        socket.getOutputStream().apply {
            write(
                ("GET ${camouflage.wsPath ?: "/"} HTTP/1.1\r\nHost: ${camouflage.wsHost ?: host}\r\n" +
                    "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: $key\r\n" +
                    "Sec-WebSocket-Version: 13\r\n\r\n").toByteArray(Charsets.UTF_8),
            )
            flush()
        }
        val input = socket.getInputStream()
        val status = readLine(input).orEmpty()
        while (!readLine(input).isNullOrEmpty()) continue
        check(status.split(' ').getOrNull(1) == "101") { "WebSocket upgrade refused: $status" }
    }

    private fun writeLine(socket: Socket, line: String) {
        socket.getOutputStream().apply {
            write("$line\n".toByteArray(Charsets.UTF_8))
            flush()
        }
    }

    /**
     * Reads one line a byte at a time, so the bytes after it stay in the stream. Null at once at
     * the end of the stream.
     */
    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next < 0) return if (line.size() == 0) null else line.toString("UTF-8")
            if (next == '\n'.code) return line.toString("UTF-8").trimEnd('\r')
            line.write(next)
        }
    }
}
