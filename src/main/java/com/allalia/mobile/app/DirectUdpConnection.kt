/*
 * Relays datagrams to one fixed host and port over a single connected UDP socket. start creates
 * the socket, hands it to protectSocket before connecting, then runs a daemon reader thread that
 * passes each received datagram's bytes to onResponse until the socket closes or a receive throws.
 * send does nothing until start has set the socket, and close shuts the socket so the reader loop
 * ends.
 */
package com.allalia.mobile.app

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

internal class DirectUdpConnection(
    private val targetHost: String,
    private val targetPort: Int,
    private val protectSocket: (DatagramSocket) -> Unit,
    private val onResponse: (ByteArray) -> Unit
) : UdpConnection {
    private var socket: DatagramSocket? = null
    private var reader: Thread? = null

    override fun start() {
        val datagramSocket = DatagramSocket()
        protectSocket(datagramSocket)
        datagramSocket.connect(InetSocketAddress(targetHost, targetPort))
        socket = datagramSocket
        reader = Thread {
            val buffer = ByteArray(65535)
            while (!datagramSocket.isClosed) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    datagramSocket.receive(packet)
                    // The same 65535-byte buffer is reused for every receive, so only the received
                    // range is copied out before the next datagram overwrites it.
                    onResponse(packet.data.copyOfRange(packet.offset, packet.offset + packet.length))
                } catch (error: Exception) {
                    break
                }
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    override fun send(payload: ByteArray) {
        socket?.send(DatagramPacket(payload, payload.size))
    }

    override fun close() {
        // Closing the socket makes the blocked receive throw, which takes the reader thread out of
        // its loop through the catch.
        runCatching { socket?.close() }
        reader?.interrupt()
    }
}
