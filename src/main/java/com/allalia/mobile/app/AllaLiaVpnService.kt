/*
 * Runs the VPN as a foreground service. The start and stop helpers send intents to onStartCommand,
 * which resets the shared flags and hands the connection work to one single-thread executor. That
 * worker looks up the user's country, reads the saved profile, checks its expiry, opens the entry
 * control session and an optional exit control session, then starts the dataplane engine, checking
 * the stopping flag between steps. Lost sessions and retryable startup errors queue a delayed
 * restart on the same executor, while stops and fatal errors run cleanupResources and end the
 * service.
 */
package com.allalia.mobile.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.allalia.mobile.ConnectionCodeParser
import com.allalia.mobile.PersistedProfileStore
import com.allalia.mobile.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AllaLiaVpnService : VpnService() {
  companion object {
    private const val ACTION_START = "com.allalia.mobile.action.START_VPN"
    private const val ACTION_STOP = "com.allalia.mobile.action.STOP_VPN"
    private const val NOTIFICATION_ID = 2001
    private const val NOTIFICATION_CHANNEL_ID = "allalia_vpn"
    private const val TUN_ADDRESS = "10.8.0.2"
    private const val PRIMARY_DNS_SERVER = "1.1.1.1"
    private const val SECONDARY_DNS_SERVER = "9.9.9.9"
    /**
     * Time the executor thread sleeps, after cleanup, before a scheduled restart calls
     * startTunnelLifecycle again.
     */
    private const val RECONNECT_DELAY_MS = 4000L

    fun start(context: Context) {
      val intent = Intent(context, AllaLiaVpnService::class.java).apply { action = ACTION_START }
      // startForegroundService obliges the service to call startForeground soon, so
      // startTunnelLifecycle does that before queuing any network work.
      ContextCompat.startForegroundService(context, intent)
    }

    fun stop(context: Context) {
      val intent = Intent(context, AllaLiaVpnService::class.java).apply { action = ACTION_STOP }
      // Reaches onStartCommand like a start intent, where the stop action is routed to
      // stopTunnelLifecycle.
      context.startService(intent)
    }

    /**
     * Reads the companion flag, so callers need no service reference; it turns true only after the
     * engine has started, and every cleanupResources call resets it to false.
     */
    fun isTunnelActive(): Boolean = tunnelActive.get()

    private val tunnelActive = AtomicBoolean(false)
  }

  private var tunInterface: ParcelFileDescriptor? = null
  /**
   * Lifecycle runs and restarts all execute on this one thread in submission order, so a restart's
   * cleanup, sleep and new start never overlap another run.
   */
  private val tunnelExecutor = Executors.newSingleThreadExecutor()
  private var controlSession: AndroidRelayControlSession? = null
  private var exitControlSession: AndroidRelayControlSession? = null
  private var packetTunnelSingle: AndroidRelayPacketTunnelSession? = null
  private var packetTunnelDouble: AndroidRelayPacketTunnelSession? = null
  private var packetTunnelEngine: AndroidPacketTunnelEngine? = null
  private var singBoxDataplaneEngine: SingBoxDataplaneEngine? = null
  /**
   * Set by both stop paths and by onDestroy, and checked between startup steps so a stop cancels a
   * run that is still in progress.
   */
  private val stopping = AtomicBoolean(false)
  /**
   * True once an Error or Stopping status has gone out, so onDestroy does not follow it with an
   * Idle status.
   */
  private val terminalStatusPublished = AtomicBoolean(false)
  /**
   * Allows at most one queued restart; cleared after the reconnect delay or when the service
   * stops.
   */
  private val restartScheduled = AtomicBoolean(false)

  override fun onBind(intent: Intent?): IBinder? {
    return super.onBind(intent)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    MobileDiagnosticLog.info("service_on_start action=${intent?.action ?: "null"}")
    when (intent?.action) {
      ACTION_STOP -> {
        stopTunnelLifecycle("VPN отключён.")
        return START_STICKY
      }

      ACTION_START -> {
        // Clears all three flags so a service instance that stopped or failed earlier can run a
        // fresh lifecycle.
        stopping.set(false)
        terminalStatusPublished.set(false)
        restartScheduled.set(false)
      }

      else -> {
        // Any other action lands here, including a null intent, which the system passes when it
        // recreates a sticky service. Such a restart therefore ends with an Error status rather
        // than reconnecting.
        terminalStatusPublished.set(true)
        TunnelStatusBus.publish(TunnelServiceStatus(state = TunnelServiceState.Error, message = "Не удалось выполнить действие VPN."))
        stopSelfAfterFailure()
        return START_STICKY
      }
    }

    startTunnelLifecycle()
    return START_STICKY
  }

  override fun onDestroy() {
    // Set first, so that no run or restart still queued starts work on the ended executor.
    stopping.set(true)
    cleanupResources()
    tunnelExecutor.shutdown()
    super.onDestroy()
    if (!terminalStatusPublished.get()) {
      TunnelStatusBus.publish(TunnelServiceStatus(state = TunnelServiceState.Idle, message = "VPN отключён."))
    }
  }

  /**
   * Fetches the user's country from the IP echo services.
   * On success, caches the country code in RoutePolicy and notifies via TunnelStatusBus.
   */
  private fun fetchUserCountry() {
    MobileDiagnosticLog.info("fetch_user_country_start")
    // Try ipinfo.io first, then fall back to the others
    val endpoints = listOf(
      CountryProbe(url = "https://ipinfo.io/json", ipKey = "ip", countryKey = "country"),
      CountryProbe(url = "https://ipwho.is/", ipKey = "ip", countryKey = "country_code"),
      CountryProbe(url = "https://api.country.is/", ipKey = "ip", countryKey = "country"),
    )
    // Probes are tried in list order, and the first one that returns a non-blank country ends the
    // search. A probe that throws or lacks the key falls through to the next one.
    for (probe in endpoints) {
      try {
        val conn = URL(probe.url).openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", "curl/7.68.0")
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        // The connection is disconnected in the finally block even when reading the body throws.
        val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        val json = JSONObject(body)
        // A missing key gives the empty default, which counts as blank and moves on to the next
        // probe; a value such as "de" is stored as "DE".
        val country = json.optString(probe.countryKey, "").uppercase()
        // The IP is only logged and published, never stored, so its "unknown" default affects
        // nothing else.
        val ip = json.optString(probe.ipKey, "unknown")
        if (country.isNotBlank()) {
          RoutePolicy.setDetectedCountry(country)
          MobileDiagnosticLog.info("fetch_user_country_ok provider=${probe.url} ip=$ip country=$country")
          TunnelStatusBus.publish(
            TunnelServiceStatus(
              state = TunnelServiceState.Running,
              message = "IP country ready",
              clientIp = ip,
              clientCountry = country,
            ),
          )
          return
        }
      } catch (error: Exception) {
        // Also catches a body that is not JSON, because the JSONObject constructor throws for it.
        MobileDiagnosticLog.warn("fetch_user_country_probe_failed provider=${probe.url} error=${error.message ?: error.javaClass.simpleName}")
      }
    }
    // Reached only when all probes fail; RoutePolicy keeps whatever country it already held.
    MobileDiagnosticLog.warn("fetch_user_country_failed keep=${RoutePolicy.userCountry ?: "none"}")
    // Keep existing country (from previous fetch or null) — don't overwrite with unknown
  }

  private fun startTunnelLifecycle() {
    ensureNotificationChannel()
    // From API 34 a foreground service must pass its type to startForeground, so this branch
    // supplies the special-use type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(
        NOTIFICATION_ID,
        buildNotification(getString(R.string.vpn_starting)),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
      )
    } else {
      startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.vpn_starting)))
    }
    // Published on the calling thread, before the worker has started.
    TunnelStatusBus.publish(TunnelServiceStatus(state = TunnelServiceState.Starting, message = "VPN подключается."))

    tunnelExecutor.execute {
      MobileDiagnosticLog.info("tunnel_lifecycle_thread_start")
      // Must run before fetchUserCountry, which writes the detected country into RoutePolicy.
      RoutePolicy.init(applicationContext)

      // Detect the user's country on the tunnel executor thread before loading the profile.
      fetchUserCountry()

      val saved =
        PersistedProfileStore(SecureProfilePreferences.open(applicationContext)).read()
      // A missing profile is fatal. The status is marked terminal and the service stops without
      // scheduling a retry.
      if (saved == null) {
        MobileDiagnosticLog.warn("no_saved_profile")
        terminalStatusPublished.set(true)
        TunnelStatusBus.publish(
          TunnelServiceStatus(
            state = TunnelServiceState.Error,
            message = "Не найден сохранённый ключ Android.",
          ),
        )
        stopSelfAfterFailure()
        return@execute
      }

      try {
        // The labeled run block lets every early check leave with return@running, while exceptions
        // still reach the outer catch.
        run running@{
          if (stopping.get()) {
            return@running
          }

          val profile = ConnectionCodeParser.parseAndroidProfile(saved.connectionCode)
          profile.accessValidUntil?.let { expiryRaw ->
          val expired = runCatching { !Instant.parse(expiryRaw).isAfter(Instant.now()) }.getOrDefault(false)
          if (expired) {
            terminalStatusPublished.set(true)
            TunnelStatusBus.publish(
              TunnelServiceStatus(
                state = TunnelServiceState.Error,
                message = "Срок действия ключа закончился. Получите и добавьте новый ключ.",
              ),
            )
            stopSelfAfterFailure()
            return@running
          }
        }
          MobileDiagnosticLog.info(
            "profile_loaded id=${profile.profileId} entry=${profile.entry.controlHost}:${profile.entry.controlPort}/${profile.entry.dataPort} exit=${profile.exit.controlHost}:${profile.exit.controlPort}/${profile.exit.dataPort}",
          )

          // Closes any sessions and engine left over from an earlier run before new ones are
          // opened.
          cleanupResources()

          if (stopping.get()) {
            return@running
          }

          // The close callback turns a lost entry session into a scheduled restart; if the service
          // is already stopping, the restart is ignored.
          controlSession =
            AndroidRelayTransport.openControlSession(
              profile = profile,
              socketProtector = ::protect,
              onSessionClosed = { reason -> scheduleTunnelRestart("entry control lost: $reason") },
            )
          MobileDiagnosticLog.info("entry_control_ready session=${controlSession?.sessionId}")
          if (stopping.get()) {
            cleanupResources()
            return@running
          }

          // The exit session is opened only when the profile has an exit token. If it fails to
          // open, the error is logged and startup continues with exitSessionId null.
          if (profile.exitClientToken != null) {
            try {
              exitControlSession =
                AndroidRelayTransport.openExitControlSession(
                  profile = profile,
                  socketProtector = ::protect,
                  onSessionClosed = { reason -> scheduleTunnelRestart("exit control lost: $reason") },
                )
              MobileDiagnosticLog.info("exit_control_ready session=${exitControlSession?.sessionId}")
            } catch (error: Exception) {
              MobileDiagnosticLog.warn("exit_control_failed ${error.message ?: error.javaClass.simpleName}")
            }
          }
          if (stopping.get()) {
            cleanupResources()
            return@running
          }
          // The message contains "libbox", so isRetryableTunnelError classes this error as fatal
          // rather than retrying it.
          if (!SingBoxDataplaneEngine.isLibboxAvailable()) {
            throw IllegalStateException("sing-box libbox is not packaged into this APK.")
          }
          try {
              val engine = SingBoxDataplaneEngine(
                vpnService = this@AllaLiaVpnService,
                androidPackageName = packageName,
                profile = profile,
                entrySessionId = controlSession!!.sessionId,
                exitSessionId = exitControlSession?.sessionId,
                protectSocket = ::protect,
                protectDatagramSocket = ::protect,
                statusPublisher = { message ->
                  if (!stopping.get()) TunnelStatusBus.publish(
                    TunnelServiceStatus(
                      state = TunnelServiceState.Running,
                      message = message,
                    ),
                  )
                  MobileDiagnosticLog.info("sing_box_status $message")
                },
              )
              engine.start()
              // The engine is stored only after start() succeeds, so a failed start never leaves a
              // half-started engine in the field. A stop during start() has already cleaned up, so
              // the engine is stopped here.
              singBoxDataplaneEngine = engine
              if (stopping.get()) {
                cleanupResources()
                return@running
              }
            tunnelActive.set(true)
            val description = controlSession?.description + " native libbox dataplane active."
            TunnelStatusBus.publish(TunnelServiceStatus(state = TunnelServiceState.Running, message = description))
            // Replaces the starting notification under the same ID with the running text.
            getSystemService(NotificationManager::class.java)
              ?.notify(NOTIFICATION_ID, buildNotification(getString(R.string.vpn_running)))
          } catch (error: Exception) {
            // Stops any engine already stored in the field and rethrows, so the outer handler
            // decides between a retry and a fatal error.
            MobileDiagnosticLog.error("sing_box_dataplane_failed", error)
            singBoxDataplaneEngine?.stop()
            singBoxDataplaneEngine = null
            throw error
          }
          }
      } catch (error: Exception) {
        MobileDiagnosticLog.error("tunnel_lifecycle_failed", error)
        // Errors raised during a stop are logged only, because the stop path has already published
        // its own status.
        if (stopping.get()) {
          return@execute
        }
        // Retryable errors republish Starting and queue a restart. All other errors publish a
        // terminal Error and end the service.
        if (isRetryableTunnelError(error)) {
          TunnelStatusBus.publish(TunnelServiceStatus(state = TunnelServiceState.Starting, message = "Связь прервалась. Переподключаю VPN..."))
          scheduleTunnelRestart("startup failed: ${error.message ?: error.javaClass.simpleName}")
        } else {
          terminalStatusPublished.set(true)
          TunnelStatusBus.publish(
            TunnelServiceStatus(
              state = TunnelServiceState.Error,
              message = "Не удалось подключить VPN: ${error.message ?: "неизвестная ошибка."}",
            ),
          )
          stopSelfAfterFailure()
        }
      }
    }
  }

  private fun stopTunnelLifecycle(message: String) {
    MobileDiagnosticLog.info("stop_tunnel_lifecycle $message")
    // compareAndSet makes a second stop, for example two stop intents in a row, return without
    // doing anything.
    if (!stopping.compareAndSet(false, true)) {
      return
    }
    // Cancels the flag of any queued restart. That task still runs, but it skips the new start
    // because stopping is now true.
    restartScheduled.set(false)
    cleanupResources()
    terminalStatusPublished.set(true)
    TunnelStatusBus.publish(TunnelServiceStatus(state = TunnelServiceState.Stopping, message = message))
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Publishes nothing itself, so callers publish their Error status and set
   * terminalStatusPublished before calling it.
   */
  private fun stopSelfAfterFailure() {
    MobileDiagnosticLog.info("stop_self_after_failure")
    stopping.set(true)
    restartScheduled.set(false)
    cleanupResources()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun scheduleTunnelRestart(reason: String) {
    if (stopping.get()) {
      return
    }
    // When the entry and exit sessions both close, two calls arrive; only the first queues a
    // restart.
    if (!restartScheduled.compareAndSet(false, true)) {
      return
    }
    MobileDiagnosticLog.warn("schedule_tunnel_restart $reason")
    TunnelStatusBus.publish(
      TunnelServiceStatus(
        state = TunnelServiceState.Starting,
        message = "Связь прервалась. Переподключаю VPN...",
      ),
    )
    getSystemService(NotificationManager::class.java)
      ?.notify(NOTIFICATION_ID, buildNotification(getString(R.string.vpn_starting)))
    // Cleanup runs on the executor thread, so it waits behind any lifecycle run still in progress.
    tunnelExecutor.execute {
      cleanupResources()
      try {
        // An interrupted sleep is ignored, and the restart simply goes ahead early.
        Thread.sleep(RECONNECT_DELAY_MS)
      } catch (_: InterruptedException) {
      }
      // Cleared before the new start, so a failure in that start can queue the next restart.
      restartScheduled.set(false)
      if (!stopping.get()) {
        // startTunnelLifecycle calls startForeground again and queues its work behind this task on
        // the same executor.
        startTunnelLifecycle()
      }
    }
  }

  /**
   * Stops the engine first, then closes the tun descriptor, the packet tunnel sessions, the exit
   * control session and the entry control session. Each field is nulled after closing, so repeated
   * calls find nothing left to close.
   */
  private fun cleanupResources() {
    MobileDiagnosticLog.info("cleanup_resources")
    tunnelActive.set(false)
    singBoxDataplaneEngine?.stop()
    singBoxDataplaneEngine = null
    packetTunnelEngine?.stop()
    packetTunnelEngine = null
    // runCatching keeps a failed close from skipping the session cleanup that follows.
    runCatching { tunInterface?.close() }
    tunInterface = null
    AndroidRelayTransport.closePacketTunnelSession(packetTunnelSingle)
    packetTunnelSingle = null
    AndroidRelayTransport.closePacketTunnelSession(packetTunnelDouble)
    packetTunnelDouble = null
    AndroidRelayTransport.closeControlSession(exitControlSession)
    exitControlSession = null
    AndroidRelayTransport.closeControlSession(controlSession)
    controlSession = null
  }

  private fun isRetryableTunnelError(error: Exception): Boolean {
    // Matching is by lowercase substring: "Invalid profile" is fatal, while a message without any
    // listed word, or a null message that becomes empty, is retryable.
    val message = error.message.orEmpty().lowercase()
    if (message.contains("libbox")) return false
    if (message.contains("profile")) return false
    if (message.contains("key")) return false
    if (message.contains("expired")) return false
    return true
  }

  private fun buildNotification(contentText: String): Notification {
    // Marked ongoing so the user cannot swipe away the notification while the service is in the
    // foreground.
    return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
      .setContentTitle(getString(R.string.vpn_notification_title))
      .setContentText(contentText)
      .setSmallIcon(R.drawable.ic_launcher_foreground)
      .setOngoing(true)
      .build()
  }

  /**
   * Runs on every start; creating a channel whose ID already exists updates that channel instead
   * of adding a second one.
   */
  private fun ensureNotificationChannel() {
    val channel = NotificationChannel(
      NOTIFICATION_CHANNEL_ID,
      getString(R.string.vpn_notification_channel_name),
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = getString(R.string.vpn_notification_channel_description)
    }
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
  }

  private fun createTunInterface(): ParcelFileDescriptor {
    MobileDiagnosticLog.info("create_tun_interface")
    // Builds a single-address /32 interface whose MTU is shared with SingBoxConfigBuilder, with
    // one route covering the whole IPv4 space.
    val builder = Builder()
      .setSession("AllaLia Android")
      .setMtu(SingBoxConfigBuilder.MOBILE_TUN_MTU)
      .addAddress(TUN_ADDRESS, 32)
      .addRoute("0.0.0.0", 0)  // Route ALL IPv4 traffic through TUN

    // Exclude our own app from the VPN to prevent routing loops:
    // the app's own relay sockets must not go through the TUN.
    try {
      // Throws when the package name is not found; the catch logs the error and the builder
      // continues without the exclusion.
      builder.addDisallowedApplication(packageName)
      MobileDiagnosticLog.info("tun_exclude_self_app package=$packageName")
    } catch (e: Exception) {
      MobileDiagnosticLog.warn("tun_exclude_self_app_failed ${e.message ?: e.javaClass.simpleName}")
    }

    // DNS servers for the tunnel
    builder.addDnsServer(PRIMARY_DNS_SERVER)
    builder.addDnsServer(SECONDARY_DNS_SERVER)

    // In blocking mode, reads on the returned descriptor wait for packets instead of returning at
    // once.
    builder.setBlocking(true)
    // establish returns null when the app is not prepared for VPN or its permission was revoked,
    // and that case becomes an exception here.
    return builder.establish() ?: throw IllegalStateException("Failed to establish Android TUN interface.")
  }
}
