package com.allalia.mobile.app

import com.allalia.mobile.CamouflageConfig
import com.allalia.mobile.ImportedConnectionProfile
import com.allalia.mobile.RouteSection
import com.allalia.mobile.TransportConfig
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import relay.StandInRelay

@RunWith(RobolectricTestRunner::class)
class RelayRoutesTest {
    /**
     * A CopyOnWriteArrayList because echo threads add accepted sockets while the test thread adds
     * its own.
     */
    private val closers = CopyOnWriteArrayList<Closeable>()
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val platformTls = SSLContext.getDefault()

    @After
    fun tearDown() {
        // Reverse order closes each item before those opened ahead of it, such as sessions before
        // their relay. A failing close is swallowed so the rest still run.
        closers.reversed().forEach { runCatching { it.close() } }
        // One test replaces the default SSL context with one that trusts the test key; restoring
        // the platform context keeps later tests from inheriting it.
        SSLContext.setDefault(platformTls)
    }

    @Test
    fun eachRouteEchoesConnectAndUdp() {
        val (profile, entry, exit) = connected()
        val tcp = tcpEcho()
        val udp = udpEcho()
        // Builds one SOCKS server per route over the same two sessions; the route name labels each
        // assertion, so a failure names its route.
        for (route in RouteAction.values()) {
            val port = socks(route, profile, entry, exit)
            assertEquals("$route", "ping", echoByConnect(port, tcp))
            assertEquals("$route", "dgram", echoByUdp(port, udp))
        }
    }

    /** Whitelisted, the target goes DIRECT, where a server with a fixed route would not. */
    @Test
    fun autoServerTakesRoutePolicyRoute() {
        val (profile, entry, exit) = connected()
        RoutePolicy.init(RuntimeEnvironment.getApplication())
        RoutePolicy.addToWhitelist("127.0.0.1")
        // With a null route the server has to ask RoutePolicy. The log line with route=DIRECT and
        // command=1 (CONNECT) shows that it did.
        assertEquals("ping", echoByConnect(socks(null, profile, entry, exit), tcpEcho()))
        assertTrue(ShadowLog.getLogsForTag("AllaLiaMobile").any { it.msg.startsWith("local_socks_request name=test route=DIRECT command=1") })
    }

    @Test
    fun eachCamouflageCarriesSessionAndStreams() {
        // One key for relay.test serves the relay as its certificate and, through the default SSL
        // context below, the client as its trust.
        val keystore = keystore()
        val trusted = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trusted) }.trustManagers, null)
        })
        val tcp = tcpEcho()
        // Each mode gets a fresh relay and fresh sessions. Modes starting with w are expected to
        // report wsMode, and every description is expected to end with the mode in parentheses.
        for (mode in listOf("plain", "tls", "websocket", "ws+tls")) {
            val (profile, entry, exit) = connected(mode, keystore)
            assertTrue(entry.description, entry.description.endsWith("($mode)."))
            assertEquals(mode.startsWith("w"), entry.wsMode)
            assertEquals(mode, "ping", echoByConnect(socks(RouteAction.RU_SINGLE, profile, entry, exit), tcp))
            assertEquals(mode, "ping", echoByConnect(socks(RouteAction.FOREIGN_SINGLE, profile, entry, exit), tcp))
        }
    }

    @Test
    fun refusalsCarryRelayReasonAndDropIsReportedOnce() {
        // Starts a bare relay with no sessions, so each call below can build its own profile and
        // token.
        val relay = relay()
        val wrong = assertThrows(IllegalStateException::class.java) {
            // The relay's refusal reason is expected as the exception message.
            AndroidRelayTransport.openControlSession(profile(relay, token = "wrong"), {}, {})
        }
        assertEquals("entry relay rejected the access key.", wrong.message)
        val unknown = assertThrows(IllegalStateException::class.java) {
            // The exit session id none was never opened, so the exit relay refuses the stream.
            AndroidRelayTransport.openExitStream(profile(relay), "none", "127.0.0.1", 9, {})
        }
        assertEquals("Unknown exit session.", unknown.message)

        val reports = LinkedBlockingQueue<String>()
        // This session is closed by the client itself; if that close were reported, its callback
        // would queue the marker.
        val closedByUs = AndroidRelayTransport.openControlSession(profile(relay), {}, { reports += "closed by us" })
        AndroidRelayTransport.closeControlSession(closedByUs)
        val dropped = AndroidRelayTransport.openControlSession(profile(relay), {}, { reports += it })
        // Closing the relay drops the second session from the far side. Within 10 s a report must
        // arrive, and it must not be the marker.
        relay.close()
        assertTrue(reports.poll(10, TimeUnit.SECONDS).let { it != null && it != "closed by us" })
        AndroidRelayTransport.closeControlSession(dropped)
        AndroidRelayTransport.closeControlSession(null)
        // Closing the dropped session, and then closing null, must report nothing more: the queue
        // stays empty for half a second.
        assertNull(reports.poll(500, TimeUnit.MILLISECONDS))
    }

    /** A client that stops reading holds up its own stream alone: the same mux still opens and carries the next one. */
    @Test
    fun stalledStreamLeavesTheMuxToTheOthers() {
        val (profile, entry, exit) = connected()
        val port = socks(RouteAction.RU_SINGLE, profile, entry, exit)
        // The target writes 32 shl 20 = 33,554,432 bytes (32 MiB), far more than socket buffers
        // hold, to a client that never reads.
        val flood = ServerSocket(0, 50, loopback).also { closers += it }
        val sent = CountDownLatch(1)
        thread(isDaemon = true) {
            // The latch falls once the write has ended, whether it succeeded or failed, so the
            // wait below only checks that the flood did not hang.
            runCatching { flood.accept().also { closers += it }.getOutputStream().write(ByteArray(32 shl 20)) }
            sent.countDown()
        }
        // The greeting 5,1,0 offers one method, no authentication, and is followed by a CONNECT to
        // the flood port; this client never reads its socket.
        Socket(loopback, port).also { closers += it }.getOutputStream().write(byteArrayOf(5, 1, 0) + request(1, flood.localPort))
        assertTrue(sent.await(10, TimeUnit.SECONDS))
        // A second stream through the same SOCKS server must still echo while the first one is
        // stalled.
        assertEquals("ping", echoByConnect(port, tcpEcho()))
    }

    @Test
    fun closedMuxPoolOpensNoTransportForALateStream() {
        val (profile, entry) = connected()
        val transports = AtomicInteger()
        // The lambda counts transport opens; the pool is closed before any stream is asked for.
        val pool = AndroidMuxStreamPool(profile, entry.sessionId) { transports.incrementAndGet() }
        pool.close()
        assertThrows(IllegalStateException::class.java) { pool.openStream("127.0.0.1", tcpEcho(), "single") }
        // Zero shows the refusal came before any transport was opened.
        assertEquals(0, transports.get())
    }

    /** stop() ends a UDP session that is still open, not the listener alone. */
    @Test
    fun stopEndsAnOpenUdpSession() {
        val (profile, entry, exit) = connected()
        // Uses a fixed DIRECT route, with protect and report callbacks that do nothing.
        val server = AllaLiaLocalSocksServer("test", RouteAction.DIRECT, profile, entry.sessionId, exit.sessionId, {}, {})
        val control = Socket(loopback, server.start()).also { closers += it }
        // The UDP association belongs to this control connection, which stays open after the echo.
        assertEquals("dgram", echoByUdp(control, udpEcho()))
        server.stop()
        // -1 means the server closed the control connection, which is how a SOCKS5 UDP session
        // ends.
        assertEquals(-1, control.getInputStream().read())
    }

    private fun relay(mode: String = "plain", keystore: File? = null) =
        StandInRelay(ENTRY, EXIT, mode, keystore, PASSWORD).start().also { closers += it }

    private fun profile(relay: StandInRelay, mode: String = "plain", token: String = ENTRY) = ImportedConnectionProfile(
        profileId = "p1",
        profileName = "Test",
        entry = RouteSection("127.0.0.1", relay.entry.controlPort, "127.0.0.1", relay.entry.dataPort),
        exit = RouteSection("127.0.0.1", relay.exit.controlPort, "127.0.0.1", relay.exit.dataPort),
        clientToken = token,
        codeToken = "code",
        exitClientToken = EXIT,
        relayToken = null,
        healthcheckUrl = "http://127.0.0.1/",
        healthExpectedBodyContains = "",
        transport = TransportConfig(CamouflageConfig(mode, "relay.test", listOf("http/1.1"), null, "/tunnel")),
        accessCodeId = null,
        accessTtlDays = 0,
        accessValidUntil = null,
        accessIsTrial = false,
    )

    /** Opens both control sessions; every relay socket must reach protect before it connects. */
    private fun connected(mode: String = "plain", keystore: File? = null): Triple<ImportedConnectionProfile, AndroidRelayControlSession, AndroidRelayControlSession> {
        val profile = profile(relay(mode, keystore), mode)
        // A relay socket must reach protect before it connects; check throws if one arrives
        // already connected.
        val protect = { socket: Socket -> check(!socket.isConnected) }
        val entry = AndroidRelayTransport.openControlSession(profile, protect) {}
        val exit = AndroidRelayTransport.openExitControlSession(profile, protect) {}
        closers += Closeable { AndroidRelayTransport.closeControlSession(entry) }
        closers += Closeable { AndroidRelayTransport.closeControlSession(exit) }
        return Triple(profile, entry, exit)
    }

    private fun socks(route: RouteAction?, profile: ImportedConnectionProfile, entry: AndroidRelayControlSession, exit: AndroidRelayControlSession): Int {
        // The same not-yet-connected check applies to the sockets that the SOCKS server itself
        // opens.
        val server = AllaLiaLocalSocksServer("test", route, profile, entry.sessionId, exit.sessionId, { check(!it.isConnected) }, {})
        closers += Closeable { server.stop() }
        // start() gives the port the server listens on.
        return server.start()
    }

    private fun echoByConnect(socksPort: Int, targetPort: Int): String = Socket(loopback, socksPort).use { socket ->
        socket.soTimeout = 10_000
        val input = DataInputStream(socket.getInputStream())
        socket.getOutputStream().write(byteArrayOf(5, 1, 0) + request(1, targetPort) + "ping".toByteArray())
        val reply = ByteArray(12).also(input::readFully)
        // The greeting reply is 2 bytes and an IPv4 CONNECT reply is 10, hence 12 in all. Byte 3
        // is the CONNECT reply's status, where 0 means success.
        assertEquals(0, reply[3].toInt())
        // The echo sends back the same 4 bytes, ping.
        String(ByteArray(4).also(input::readFully))
    }

    private fun echoByUdp(socksPort: Int, targetPort: Int): String = Socket(loopback, socksPort).use { echoByUdp(it, targetPort) }

    private fun echoByUdp(control: Socket, targetPort: Int): String {
        control.soTimeout = 10_000
        val input = DataInputStream(control.getInputStream())
        // Command 3 is UDP ASSOCIATE; port 0 is sent because the client's UDP port is not chosen
        // yet.
        control.getOutputStream().write(byteArrayOf(5, 1, 0) + request(3, 0))
        val reply = ByteArray(12).also(input::readFully)
        // The relay's UDP port is the last two reply bytes, big-endian: 0x1F, 0x90 would give
        // 8080.
        val relayPort = ((reply[10].toInt() and 0xFF) shl 8) or (reply[11].toInt() and 0xFF)
        return DatagramSocket(0, loopback).use { udp ->
            udp.soTimeout = 10_000
            // Zeroing the first byte turns the request head into a UDP header: RSV 0,0, FRAG 0,
            // IPv4 type, address and port, 10 bytes in all.
            val datagram = request(0, targetPort).also { it[0] = 0 } + "dgram".toByteArray()
            udp.send(DatagramPacket(datagram, datagram.size, loopback, relayPort))
            val packet = DatagramPacket(ByteArray(2048), 2048)
            udp.receive(packet)
            // The reply carries the same 10-byte header, so the payload starts at offset 10.
            String(packet.data, 10, packet.length - 10)
        }
    }

    /** A SOCKS5 request head (or UDP header when [command] is 0) for 127.0.0.1:[port]. */
    private fun request(command: Int, port: Int) =
        byteArrayOf(5, command.toByte(), 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte())

    private fun tcpEcho(): Int {
        // Each accepted connection gets its own thread that copies input back until the peer
        // closes. Accept fails once the server is closed, which ends the loop.
        val server = ServerSocket(0, 50, loopback).also { closers += it }
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                closers += socket
                thread(isDaemon = true) { runCatching { socket.getInputStream().copyTo(socket.getOutputStream()) }; socket.close() }
            }
        }
        return server.localPort
    }

    private fun udpEcho(): Int {
        val socket = DatagramSocket(0, loopback).also { closers += it }
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            // The length is reset to 2048 before each receive, since a receive shrinks it to the
            // size of the last datagram.
            while (runCatching { socket.receive(packet); socket.send(packet) }.isSuccess) packet.length = 2048
        }
        return socket.localPort
    }

    /** A self-signed key for relay.test; it is both key and trust store. */
    private fun keystore(): File = selfSignedKeystore(PASSWORD, listOf("relay.test")).also { file -> closers += Closeable { file.delete() } }

    private companion object {
        const val ENTRY = "entry-token"
        const val EXIT = "exit-token"
        const val PASSWORD = "relay-test"
    }
}
