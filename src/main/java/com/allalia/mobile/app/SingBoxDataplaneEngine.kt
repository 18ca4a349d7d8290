/*
 * Runs the sing-box dataplane for a VPN session. start launches five local SOCKS servers, one per
 * route action plus an unfiltered auto server, and passes their ports to SingBoxConfigBuilder. It
 * then checks the resulting config with libbox and creates a command server that runs the service
 * with it. stop tears these down in roughly reverse order: service, tun, command server, then the
 * SOCKS servers. The started flag pairs each start with one stop, and a failure inside the try
 * block calls stop before rethrowing.
 */
package com.allalia.mobile.app

import android.net.VpnService
import com.allalia.mobile.ImportedConnectionProfile
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import java.net.DatagramSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

class SingBoxDataplaneEngine(
    private val vpnService: VpnService,
    private val androidPackageName: String,
    private val profile: ImportedConnectionProfile,
    private val entrySessionId: String,
    private val exitSessionId: String?,
    private val protectSocket: (Socket) -> Unit,
    private val protectDatagramSocket: (DatagramSocket) -> Unit,
    private val statusPublisher: (String) -> Unit
) {
    /**
     * Set at the top of start and cleared at the top of stop; compareAndSet turns repeated start
     * or stop calls into no-ops.
     */
    private val started = AtomicBoolean(false)
    /**
     * Every SOCKS server start creates lands here, so stop can shut down the ones that started
     * before a later step failed.
     */
    private val localSocksServers = mutableListOf<AllaLiaLocalSocksServer>()
    private var androidPlatform: SingBoxAndroidPlatform? = null
    private var commandServer: CommandServer? = null
    /**
     * Readable through currentConfigJson; null before start, after stop, or when the builder
     * returned null.
     */
    private var configJson: String? = null

    fun start() {
        if (!started.compareAndSet(false, true)) {
            return
        }
        if (!isLibboxAvailable()) {
            throw IllegalStateException("sing-box libbox.aar is not present. Build it into android/app/libs/libbox.aar first.")
        }
        // Runs outside the try block, and the companion guard makes only the first call do any
        // work.
        setupLibbox(vpnService)
        try {
            // Each call returns the port its server bound; each port fills the matching field of
            // SingBoxLocalOutbounds, so the auto server with a null filter feeds autoSocksPort.
            val autoPort = startLocalSocks("allalia-auto", routeFilter = null)
            val directPort = startLocalSocks("allalia-direct", RouteAction.DIRECT)
            val ruSinglePort = startLocalSocks("allalia-ru-single", RouteAction.RU_SINGLE)
            val foreignDoublePort = startLocalSocks("allalia-foreign-double", RouteAction.FOREIGN_DOUBLE)
            val foreignSinglePort = startLocalSocks("allalia-foreign-single", RouteAction.FOREIGN_SINGLE)
            val config = SingBoxConfigBuilder.build(
                androidPackageName,
                SingBoxLocalOutbounds(
                    autoSocksPort = autoPort,
                    directSocksPort = directPort,
                    ruSingleSocksPort = ruSinglePort,
                    foreignDoubleSocksPort = foreignDoublePort,
                    foreignSingleSocksPort = foreignSinglePort
                )
            )
            // Stored before the null check, so a null result still shows up through
            // currentConfigJson until stop clears it.
            configJson = config
            if (config == null) {
                throw IllegalStateException("sing-box config was not created.")
            }

            MobileDiagnosticLog.info("sing_box_config $config")
            MobileDiagnosticLog.info("sing_box_check_config_start")
            // An invalid config throws here before any command server exists, and the catch then
            // stops the SOCKS servers already running.
            Libbox.checkConfig(config)
            MobileDiagnosticLog.info("sing_box_check_config_ok")

            MobileDiagnosticLog.info("sing_box_new_command_server_start")
            // Stored in the field before newCommandServer, so stop can force-close the tun even if
            // a later step throws.
            val platform = SingBoxAndroidPlatform(vpnService).also {
                androidPlatform = it
            }
            val server = Libbox.newCommandServer(
                SingBoxCommandHandler(statusPublisher),
                platform
            )
            MobileDiagnosticLog.info("sing_box_new_command_server_ok")
            commandServer = server

            MobileDiagnosticLog.info("sing_box_command_server_start")
            server.start()
            MobileDiagnosticLog.info("sing_box_command_server_ok")

            MobileDiagnosticLog.info("sing_box_service_start")
            // The app's own package is the only excluded package, and auto redirect is off.
            val options = OverrideOptions().apply {
                autoRedirect = false
                excludePackage = ListStringIterator(listOf(androidPackageName))
            }
            server.startOrReloadService(config, options)
            MobileDiagnosticLog.info("sing_box_service_ok")

            statusPublisher("sing-box dataplane active.")
            MobileDiagnosticLog.info(
                "sing_box_dataplane_started auto=$autoPort direct=$directPort " +
                    "ru_single=$ruSinglePort foreign_double=$foreignDoublePort foreign_single=$foreignSinglePort"
            )
        } catch (error: Exception) {
            // started is still true here, so stop runs the full teardown; the original exception
            // is then rethrown to the caller.
            stop()
            throw error
        }
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) {
            return
        }
        // Each close call is wrapped so a failure is only logged and the remaining teardown steps
        // still run.
        runCatching {
            commandServer?.closeService()
        }.onSuccess {
            MobileDiagnosticLog.info("sing_box_close_service_ok")
        }.onFailure { error ->
            MobileDiagnosticLog.warn("sing_box_close_service_failed ${error.message ?: error.javaClass.simpleName}")
        }
        androidPlatform?.forceCloseTun()
        runCatching {
            commandServer?.close()
        }.onSuccess {
            MobileDiagnosticLog.info("sing_box_command_server_closed")
        }.onFailure { error ->
            MobileDiagnosticLog.warn("sing_box_command_server_close_failed ${error.message ?: error.javaClass.simpleName}")
        }
        // Cleared so the next start builds a fresh platform and command server instead of reusing
        // closed ones.
        commandServer = null
        androidPlatform = null
        localSocksServers.forEach { it.stop() }
        localSocksServers.clear()
        configJson = null
        MobileDiagnosticLog.info("sing_box_dataplane_stopped")
    }

    fun currentConfigJson(): String? = configJson

    private fun startLocalSocks(
        tag: String,
        routeFilter: RouteAction?
    ): Int {
        val server = AllaLiaLocalSocksServer(
            name = tag,
            route = routeFilter,
            profile = profile,
            entrySessionId = entrySessionId,
            exitSessionId = exitSessionId,
            protectSocket = protectSocket,
            protectDatagramSocket = protectDatagramSocket
        )
        // Added before start is called, so a server whose start throws is still stopped by the
        // catch path.
        localSocksServers += server
        return server.start()
    }

    companion object {
        /**
         * Shared by every engine instance, so Libbox.setup runs only once.
         */
        private val setupDone = AtomicBoolean(false)

        fun isLibboxAvailable(): Boolean {
            // Probes for the libbox class; runCatching turns a missing class into false instead of
            // an exception.
            return runCatching { Class.forName("io.nekohasekai.libbox.Libbox") }.isSuccess
        }

        private fun setupLibbox(vpnService: VpnService) {
            if (!setupDone.compareAndSet(false, true)) {
                return
            }
            // Base and working directories sit under filesDir and the temp directory under
            // cacheDir, each in a sing-box folder.
            val baseDir = vpnService.filesDir.resolve("sing-box")
            val workingDir = baseDir.resolve("work")
            val tempDir = vpnService.cacheDir.resolve("sing-box")
            // mkdirs results are ignored, so directories left from an earlier run are fine.
            baseDir.mkdirs()
            workingDir.mkdirs()
            tempDir.mkdirs()

            Libbox.setup(
                SetupOptions().apply {
                    basePath = baseDir.absolutePath
                    workingPath = workingDir.absolutePath
                    tempPath = tempDir.absolutePath
                    fixAndroidStack = false
                    commandServerListenPort = 0
                    commandServerSecret = ""
                    logMaxLines = 1200
                    debug = false
                }
            )
            MobileDiagnosticLog.info("sing_box_setup_done base=${baseDir.absolutePath}")
        }
    }
}
