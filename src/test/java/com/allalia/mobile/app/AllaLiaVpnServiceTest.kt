/*
 * End-to-end Robolectric tests of AllaLiaVpnService: each test saves a connection code pointing at
 * local relays, starts the service by hand from the intent the app recorded, and runs the main
 * looper until the tunnel, the VPN screen and the notification agree. The TunDevice shadow
 * replaces VpnService.Builder.establish with one end of a pipe and can hold back until a test's
 * latch opens, so statuses published before the TUN opens can be observed. setUp sends every
 * http(s) request to a closed local port and resets the status bus; tearDown stops the service,
 * waits for the tunnel to end, then closes relays, sockets and pipes.
 */
package com.allalia.mobile.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.allalia.mobile.ClientTopLevelState
import com.allalia.mobile.PersistedProfile
import com.allalia.mobile.PersistedProfileStore
import com.allalia.mobile.R
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import relay.StandInRelay

/**
 * Registering the shadow routes each establish call in these tests through TunDevice.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AllaLiaVpnServiceTest.TunDevice::class])
class AllaLiaVpnServiceTest {
    /**
     * The host's TUN device: one end of a pipe. The host can't detach a descriptor, so its number
     * is handed over and the pipe closed after the test.
     */
    @Implements(VpnService.Builder::class)
    class TunDevice {
        @Implementation
        fun establish(): ParcelFileDescriptor {
            // The default latch has count 0 and passes at once; the await result is ignored, so
            // after 20 s establish goes on anyway.
            opening.await(20, TimeUnit.SECONDS)
            // Both ends are kept so tearDown can close them.
            val (tun, peer) = ParcelFileDescriptor.createPipe()
            devices += listOf(tun, peer)
            return object : ParcelFileDescriptor(tun) {
                // Returns the number without giving up ownership, so the pipe stays owned here and
                // is closed by tearDown.
                override fun detachFd() = tun.fd
            }
        }

        companion object {
            /**
             * Shared by every test through the companion; tearDown closes and clears it.
             */
            val devices = mutableListOf<ParcelFileDescriptor>()

            /** establish() waits for it, so that a test sees the statuses published before the TUN opens. */
            @Volatile
            var opening = CountDownLatch(0)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Saved so tearDown can put the system selector back.
     */
    private val systemProxies = ProxySelector.getDefault()
    /**
     * Closed in reverse order of adding, so an activity added after its relay is torn down before
     * the relay.
     */
    private val open = mutableListOf<Closeable>()
    /**
     * Null until runStartedService runs; tearDown stops the service only when one was started.
     */
    private var service: ServiceController<AllaLiaVpnService>? = null

    @Before
    fun setUp() {
        // Every http(s) request, the country probes among them, meets a closed port on this machine.
        val closed = ServerSocket(0).use { it.localPort }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(
                if (uri.scheme.startsWith("http")) Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closed)) else Proxy.NO_PROXY,
            )
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        // Resets the bus and drains the looper so a status left by an earlier test is not read as
        // this one's.
        TunnelStatusBus.publish(TunnelServiceStatus(TunnelServiceState.Idle, ""))
        waitFor { true }
    }

    @After
    fun tearDown() {
        service?.let {
            AllaLiaVpnService.stop(app)
            // stop only records an intent; delivering it with startId 2 runs the stop, and destroy
            // then ends the service.
            it.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2).destroy()
        }
        // Releases any establish still waiting so the tunnel can finish ending.
        TunDevice.opening.countDown()
        // The tunnel has ended and its last status is delivered, so none reaches the next test.
        waitFor { !AllaLiaVpnService.isTunnelActive() && TunnelStatusBus.status.value?.state.let { it != TunnelServiceState.Running && it != TunnelServiceState.Starting } }
        // Closes the activity, relays, echo servers and sockets added by the test.
        open.asReversed().forEach { it.close() }
        TunDevice.devices.forEach { it.close() }
        TunDevice.devices.clear()
        ProxySelector.setDefault(systemProxies)
    }

    @Test
    fun connectOnTheVpnScreenOpensTheTunnelAndEverySocksServerCarriesAConnection() {
        val (activity, relay) = connect()
        // Both targets on the VPN screen show the control ports, not the data ports.
        assertEquals("127.0.0.1:${relay.entry.controlPort}", activity.text(R.id.entryTargetValue))
        assertEquals("127.0.0.1:${relay.exit.controlPort}", activity.text(R.id.exitTargetValue))
        val echo = echo()
        // The engine's config holds five SOCKS outbounds, and each must echo "ping" back.
        assertEquals(5, socksPorts().size)
        socksPorts().forEach { assertEquals("ping", throughSocks(it, echo)) }
    }

    @Test
    fun tappingAgainDisconnects() {
        val (activity) = connect()
        // Read before disconnecting so that a refused connection afterwards proves the server was
        // shut.
        val port = socksPorts().first()
        activity.findViewById<View>(R.id.connectButton).performClick()
        // The second tap records a stop intent; delivering it runs the stop.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { activity.text(R.id.statusLabel) == app.getString(R.string.status_disconnected) }
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", port) }
    }

    @Test
    fun droppedControlConnectionReconnects() {
        val (activity, relay) = connect()
        val ports = relay.ports()
        relay.close()
        // A new relay on the same ports with the same tokens lets the client reconnect after the
        // drop.
        open += StandInRelay(ENTRY, EXIT, ports = ports).start()
        val states = ViewModelProvider(activity)[MainViewModel::class.java].snapshot
        waitFor { states.value?.state == ClientTopLevelState.Reconnecting }
        waitForTunnel(activity)
    }

    @Test
    fun expiredKeyEndsInTheExpiryMessageWithoutOpeningASession() {
        // One listener stands for all four ports with backlog 1; an expired key must fail before
        // any connection, so accept times out after 300 ms.
        val relay = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also { open += it }
        save(code(IntArray(4) { relay.localPort }, "2020-01-01T00:00:00Z"))
        assertEquals("Срок действия ключа закончился. Получите и добавьте новый ключ.", startedServiceError())
        relay.soTimeout = 300
        assertThrows(SocketTimeoutException::class.java) { relay.accept() }
    }

    @Test
    fun noSavedProfileEndsInItsError() {
        assertEquals("Не найден сохранённый ключ Android.", startedServiceError())
    }

    @Test
    fun vpnStartTakesTheCountryFromTheFirstProbeThatAnswers() {
        // The country is set by hand first so it can be seen surviving the probes that all fail.
        RoutePolicy.init(app)
        RoutePolicy.setDetectedCountry("DE")
        // Every probe failing keeps the country found before.
        startedServiceError()
        assertEquals("DE", RoutePolicy.userCountry)
        // The first host answers 500 with an empty body and gives no country, so the IP and
        // country come from the second host's body, whose lowercase "ru" is shown as RU; use
        // closes the services afterwards.
        IpEchoServices("ipinfo.io" to (500 to ""), "ipwho.is" to (200 to """{"ip":"203.0.113.9","country_code":"ru"}""")).use {
            // Read while the TUN waits, before later statuses could take the answer's place.
            connect { activity -> waitFor { activity.text(R.id.userIpLabel) == "Ваш IP: 203.0.113.9 (RU)" } }
            assertEquals("RU", RoutePolicy.userCountry)
        }
    }

    /** A stop that comes while the engine is starting ends that engine too, and the last word is the stop's. */
    @Test
    fun stopWhileTheEngineStartsLeavesNoTunnel() {
        val relay = StandInRelay(ENTRY, EXIT).start().also { open += it }
        save(code(relay.ports()))
        // The latch holds establish so the stop arrives while the engine is still starting.
        TunDevice.opening = CountDownLatch(1)
        AllaLiaVpnService.start(app)
        runStartedService()
        val logs = { ShadowLog.getLogsForTag("AllaLiaMobile").map { it.msg } }
        waitFor { "sing_box_open_tun_establish_start" in logs() }
        // Each local SOCKS server logs its port as "port=N"; these are read while the TUN is held
        // back, before the stop.
        val ports = logs().filter { it.startsWith("local_socks_started") }.map { it.substringAfter("port=").toInt() }
        AllaLiaVpnService.stop(app)
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // Releasing the TUN lets the engine finish starting; it must then close every SOCKS port
        // because the stop came first.
        TunDevice.opening.countDown()
        waitFor { logs().any { it.startsWith("sing_box_dataplane_started") } }
        waitFor { ports.all { port -> runCatching { Socket("127.0.0.1", port).close() }.isFailure } }
        // The last status left on the bus is the stop's, not a running one.
        assertEquals(TunnelServiceState.Stopping, TunnelStatusBus.status.value?.state)
        assertFalse(AllaLiaVpnService.isTunnelActive())
    }

    /**
     * beforeTun, when given, runs while establish is held, so it sees statuses published before
     * the TUN opens.
     */
    private fun connect(beforeTun: ((MainActivity) -> Unit)? = null): Pair<MainActivity, StandInRelay> {
        val relay = StandInRelay(ENTRY, EXIT).start().also { open += it }
        save(code(relay.ports()))
        // A non-null prepare result means VpnService.prepare asks for consent, so Connect must
        // first open the consent screen.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        if (beforeTun != null) TunDevice.opening = CountDownLatch(1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        open += Closeable { controller.pause().stop().destroy() }
        controller.get().findViewById<View>(R.id.connectButton).performClick()
        // The consent screen comes first, and its yes starts the service.
        val consent = shadowOf(controller.get()).nextStartedActivityForResult.intent
        // No service is started until consent is given.
        assertNull(shadowOf(app).peekNextStartedService())
        shadowOf(controller.get()).receiveResult(consent, Activity.RESULT_OK, null)
        runStartedService()
        beforeTun?.invoke(controller.get())
        // Releases the TUN; with a count of 0 this does nothing.
        TunDevice.opening.countDown()
        waitForTunnel(controller.get())
        return controller.get() to relay
    }

    /** Until the lifecycle has run through: the tunnel is active, and the notification and the screen say so. */
    private fun waitForTunnel(activity: MainActivity) {
        // The tunnel only counts as up once notification 2001 shows the vpn_running text as well.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor {
            AllaLiaVpnService.isTunnelActive() && activity.text(R.id.statusLabel) == app.getString(R.string.status_connected) &&
                notifications.getNotification(2001)?.extras?.getString(Notification.EXTRA_TEXT) == app.getString(R.string.vpn_running)
        }
    }

    /**
     * Starts the service, runs it, and waits for an Error status, returning its message.
     */
    private fun startedServiceError(): String? {
        AllaLiaVpnService.start(app)
        runStartedService()
        waitFor { TunnelStatusBus.status.value?.state == TunnelServiceState.Error }
        return TunnelStatusBus.status.value?.message
    }

    private fun runStartedService() {
        // nextStartedService takes the intent the app recorded; it is delivered with startId 1,
        // and the controller is kept for later stop intents and tearDown.
        service = Robolectric.buildService(AllaLiaVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    private fun socksPorts(): List<Int> {
        // Reads the service's private engine by reflection; the !! holds only once the engine has
        // built its config.
        val field = AllaLiaVpnService::class.java.getDeclaredField("singBoxDataplaneEngine").apply { isAccessible = true }
        val config = JSONObject((field.get(service!!.get()) as SingBoxDataplaneEngine).currentConfigJson()!!)
        val outbounds = config.getJSONArray("outbounds")
        // Keeps the outbounds of type "socks" and returns each one's server_port.
        return (0 until outbounds.length()).map(outbounds::getJSONObject)
            .filter { it.getString("type") == "socks" }.map { it.getInt("server_port") }
    }

    private fun echo(): Int {
        // Loopback only, backlog 50, and registered for closing in tearDown.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { open += it }
        thread(isDaemon = true) {
            while (true) {
                // accept throws once the server is closed, which ends the loop.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // Each client gets its own daemon thread copying its input straight back until the
                // client closes.
                thread(isDaemon = true) { client.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        return server.localPort
    }

    /**
     * SOCKS5 greeting, CONNECT to 127.0.0.1:target and "ping", pipelined; gives what came back.
     */
    private fun throughSocks(port: Int, target: Int): String = Socket("127.0.0.1", port).use { socket ->
        socket.soTimeout = 10_000
        // The target port is written high byte first: 8080 gives 31 and 144, since 31 × 256 + 144
        // = 8080.
        val request = byteArrayOf(5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, (target shr 8).toByte(), target.toByte())
        socket.getOutputStream().write(request + "ping".toByteArray())
        // readFully blocks until all 16 bytes come or the 10 s timeout hits.
        val reply = ByteArray(16).also { DataInputStream(socket.getInputStream()).readFully(it) }
        // The first 12 bytes are the server's two SOCKS5 replies, the two-byte method choice and
        // the ten-byte IPv4 CONNECT reply, so the echoed word starts at offset 12.
        String(reply, 12, 4)
    }

    /**
     * Writes the code straight to the store the service reads from, bypassing the import screen.
     */
    private fun save(code: String) =
        PersistedProfileStore(SecureProfilePreferences.open(app)).save(PersistedProfile(code))

    /**
     * The order matches the indexes code reads: entry control and data, then exit control and
     * data.
     */
    private fun StandInRelay.ports() = intArrayOf(entry.controlPort, entry.dataPort, exit.controlPort, exit.dataPort)

    /**
     * By default the key is valid far into the future, so only the expiry test overrides it.
     */
    private fun code(ports: IntArray, validUntil: String = "2999-01-01T00:00:00Z"): String {
        fun relay(control: Int, data: Int) = JSONObject().put("control_host", "127.0.0.1").put("control_port", control)
            .put("data_host", "127.0.0.1").put("data_port", data)
        // The ENTRY and EXIT tokens are the ones StandInRelay is started with, so the relays
        // accept this client.
        val json = JSONObject().put("kind", "allalia-connection").put("version", 1)
            .put("client", JSONObject().put("target_platform", "android").put("access", JSONObject().put("valid_until", validUntil)))
            .put("profile", JSONObject().put("id", "p1").put("name", "Test"))
            .put("entry", relay(ports[0], ports[1])).put("exit", relay(ports[2], ports[3]))
            .put("auth", JSONObject().put("client_token", ENTRY).put("exit_client_token", EXIT))
            .put("healthcheck", JSONObject().put("url", "http://127.0.0.1/"))
        // Unlike connectionCode, this Base64 keeps its '=' padding.
        return "allalia://" + Base64.getUrlEncoder().encodeToString(json.toString().toByteArray())
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Runs the main looper until ok() holds, for at most 20 s.
     */
    private fun waitFor(ok: () -> Boolean) {
        // Each pass drains the main looper so posted work runs; check throws IllegalStateException
        // "timed out" after 20 s, and the 50 ms sleep gives background threads time between
        // checks.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    private companion object {
        /**
         * The same values go to StandInRelay and into the code's auth object, so each relay
         * accepts the client.
         */
        const val ENTRY = "entry-token"
        const val EXIT = "exit-token"
    }
}
