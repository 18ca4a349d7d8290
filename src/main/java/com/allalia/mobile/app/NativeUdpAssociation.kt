package com.allalia.mobile.app

import android.util.Base64
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * One protected datagram socket to a relay's data port (UDP, the same number as TCP) for one
 * token and session. Each datagram is a JSON message sealed with AES-GCM under the SHA-256 of the
 * token, its fresh 12-byte nonce in front. The reader hands each answer to the flow of its id.
 */
internal class NativeUdpAssociation(
    private val relayHost: String,
    private val relayPort: Int,
    private val clientToken: String,
    private val sessionId: String,
    private val protectDatagramSocket: (DatagramSocket) -> Unit,
) {
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(clientToken.toByteArray(Charsets.UTF_8)),
        "AES",
    )
    private val random = SecureRandom()
    private val flows = ConcurrentHashMap<String, (ByteArray) -> Unit>()

    @Volatile
    private var socket: DatagramSocket? = null

    fun start() {
        val datagramSocket = DatagramSocket()
        protectDatagramSocket(datagramSocket)
        datagramSocket.connect(InetSocketAddress(relayHost, relayPort))
        socket = datagramSocket
        Thread({ readLoop(datagramSocket) }, "relay-udp").apply {
            isDaemon = true
            start()
        }
    }

    fun register(flowId: String, onResponse: (ByteArray) -> Unit) {
        flows[flowId] = onResponse
    }

    fun unregister(flowId: String) {
        flows.remove(flowId)
    }

    /**
     * The hop mode goes along only when given; the exit takes none.
     */
    fun send(flowId: String, host: String, port: Int, hopMode: String?, payload: ByteArray) {
        val message = JSONObject()
            .put("session_id", sessionId)
            .put("flow_id", flowId)
            .put("target_host", host)
            .put("target_port", port)
            .putOpt("hop_mode", hopMode)
            .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
        val nonce = ByteArray(NONCE_SIZE).also { random.nextBytes(it) }
        val datagram = nonce + cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(message.toString().toByteArray(Charsets.UTF_8))
        val target = socket ?: throw IllegalStateException("UDP association is not started.")
        target.send(DatagramPacket(datagram, datagram.size))
    }

    fun close() {
        runCatching { socket?.close() }
        flows.clear()
    }

    private fun readLoop(datagramSocket: DatagramSocket) {
        val buffer = ByteArray(65535)
        while (!datagramSocket.isClosed) {
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                datagramSocket.receive(packet)
                if (packet.length <= NONCE_SIZE) continue
                val plain = cipher(Cipher.DECRYPT_MODE, buffer.copyOf(NONCE_SIZE))
                    .doFinal(buffer, NONCE_SIZE, packet.length - NONCE_SIZE)
                val message = JSONObject(String(plain, Charsets.UTF_8))
                flows[message.getString("flow_id")]?.invoke(Base64.decode(message.getString("payload"), Base64.NO_WRAP))
            } catch (_: Exception) {
                // close() ends the loop; a datagram that does not open under the key is dropped.
            }
        }
    }

    private fun cipher(mode: Int, nonce: ByteArray): Cipher {
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, nonce)) }
    }

    companion object {
        private const val NONCE_SIZE = 12
    }
}
