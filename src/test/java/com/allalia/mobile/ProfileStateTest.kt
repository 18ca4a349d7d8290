/*
 * Robolectric tests of how MainViewModel's snapshot and the VPN screen react to imported codes
 * carrying expiry data, to policy snapshots from the manager, and to tunnel statuses from
 * TunnelStatusBus. Each test drives the activity's own ViewModel and reads the snapshot or views
 * straight back. The publish helper posts a status and drains the main looper, so the ViewModel
 * has handled it before anything is asserted.
 */
package com.allalia.mobile

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.allalia.mobile.ClientTopLevelState.*
import com.allalia.mobile.app.MainActivity
import com.allalia.mobile.app.MainViewModel
import com.allalia.mobile.app.TunnelServiceState
import com.allalia.mobile.app.TunnelServiceStatus
import com.allalia.mobile.app.TunnelStatusBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ProfileStateTest {
    /**
     * The activity is built before the provider lookup, so the ViewModel below is the one bound to
     * its views.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
    /**
     * A getter, so each read sees the latest snapshot; the !! holds because setup has already
     * produced one.
     */
    private val snap get() = viewModel.snapshot.value!!
    private fun view(id: Int) = activity.findViewById<TextView>(id)

    @Test
    fun keyExpiryFlagsAndVpnScreenLine() {
        viewModel.importConnectionCode(connectionCode())
        // A code whose access object has no valid_until leaves the expiry line hidden.
        assertEquals(View.GONE, view(R.id.keyExpiryValue).visibility)

        // A date long past counts as expired and not as expiring soon; the two flags are exclusive
        // in each case checked here.
        viewModel.importConnectionCode(connectionCode(access = """{"valid_until":"2020-01-01T00:00:00Z"}"""))
        assertTrue(snap.accessExpired)
        assertFalse(snap.accessExpiresSoon)
        assertTrue(view(R.id.keyExpiryValue).text.contains("истёк"))

        // One day ahead falls inside the expiring-soon window.
        val soon = Instant.now().plus(Duration.ofDays(1))
        viewModel.importConnectionCode(connectionCode(access = """{"valid_until":"$soon"}"""))
        assertTrue(snap.accessExpiresSoon)
        assertFalse(snap.accessExpired)
        assertTrue(view(R.id.keyExpiryValue).text.contains("скоро"))

        // Noon of that day in the system's zone, which the expiry line shows.
        val later = LocalDateTime.of(2099, 6, 15, 12, 0).atZone(ZoneId.systemDefault()).toInstant()
        viewModel.importConnectionCode(connectionCode(access = """{"valid_until":"$later","ttl_days":1}"""))
        assertFalse(snap.accessExpiresSoon || snap.accessExpired)
        // The expected line shows the date as day.month.year hours:minutes in the system zone,
        // which is why the instant above was built from local noon.
        assertEquals("Пробный ключ действует до 15.06.2099 12:00.", view(R.id.keyExpiryValue).text.toString())
        assertEquals(View.VISIBLE, view(R.id.keyExpiryValue).visibility)
    }

    @Test
    fun policySnapshotRevokesAndLifts() {
        viewModel.importConnectionCode(connectionCode())
        val connect = activity.findViewById<Button>(R.id.connectButton)
        // The profile_id matches the default "home-1" from connectionCode, so the revocation
        // applies to the imported profile and its message moves into the subtitle.
        viewModel.applyManagerPolicySnapshot("""{"profile_id":"home-1","status":"revoked","message":"Оплата не прошла"}""")
        assertEquals(activity.getString(R.string.status_revoked), view(R.id.statusLabel).text.toString())
        assertEquals("Оплата не прошла", view(R.id.statusSubtitle).text.toString())
        assertFalse(connect.isEnabled)
        // A tunnel that ends, stopped or failed, leaves the revocation in force.
        for (end in listOf(TunnelServiceState.Stopping, TunnelServiceState.Error)) {
            // Each ending status is published in turn; the state stays Revoked and the message
            // stays the revocation's, not the tunnel's.
            assertEquals(Revoked to "Оплата не прошла", publish(end, "VPN отключён.").let { it.state to it.lastMessage })
            assertFalse(connect.isEnabled)
        }
        // Another profile's snapshot, or no object at all, leaves the state and says why.
        for (other in listOf("""{"profile_id":"other","status":"active"}""", "[]")) {
            val before = snap
            viewModel.applyManagerPolicySnapshot(other)
            // Comparing with a copy that takes only the new lastMessage proves every other field
            // is unchanged; "[]" is a JSON array rather than an object.
            assertEquals(before.copy(lastMessage = snap.lastMessage), snap)
            assertTrue(snap.lastMessage != before.lastMessage)
        }
        // An active snapshot for the same profile lifts the revocation back to Disconnected and
        // enables Connect again.
        viewModel.applyManagerPolicySnapshot("""{"profile_id":"home-1","status":"active"}""")
        assertEquals(Disconnected, snap.state)
        assertEquals(activity.getString(R.string.status_disconnected), view(R.id.statusLabel).text.toString())
        assertTrue(connect.isEnabled)
    }

    /**
     * A country of "DE" is sent only when an IP is given; draining the main looper lets the
     * ViewModel handle whatever the bus posted there.
     */
    private fun publish(state: TunnelServiceState, message: String, ip: String? = null): MobileClientSnapshot {
        TunnelStatusBus.publish(TunnelServiceStatus(state, message, ip, ip?.let { "DE" }))
        shadowOf(Looper.getMainLooper()).idle()
        return snap
    }

    @Test
    fun tunnelStatusesAndPermissionRequest() {
        // With no profile a connect request leads to ImportRequired, and an Idle status does not
        // change it.
        viewModel.requestConnect()
        assertEquals(ImportRequired, snap.state)
        assertEquals(ImportRequired, publish(TunnelServiceState.Idle, "VPN отключён.").state)

        viewModel.importConnectionCode(connectionCode())
        viewModel.requestConnect()
        // Requesting a connection alone leaves the state Disconnected; only tunnel statuses move
        // it on.
        assertEquals(Disconnected, snap.state)
        // Starting from Disconnected maps to ConnectingEntry, while the same status after
        // Connected maps to Reconnecting below.
        assertEquals(ConnectingEntry, publish(TunnelServiceState.Starting, "").state)
        assertEquals("127.0.0.2", publish(TunnelServiceState.Running, "Подключено", "127.0.0.2").clientIp)
        // A Running status with no IP keeps the country from the earlier one.
        val kept = publish(TunnelServiceState.Running, "IP", null)
        assertEquals(Connected to "DE", kept.state to kept.clientCountry)
        assertEquals(Reconnecting, publish(TunnelServiceState.Starting, "").state)
        assertEquals(Error to "сбой", publish(TunnelServiceState.Error, "сбой").let { it.state to it.lastMessage })
        val stopped = publish(TunnelServiceState.Stopping, "VPN отключён.")
        // Stopping returns to Disconnected and drops the client IP.
        assertEquals(Disconnected to null, stopped.state to stopped.clientIp)
        viewModel.requestDisconnect()
        assertEquals(Disconnected to "Отключаю VPN…", snap.state to snap.lastMessage)
    }
}
