/*
 * Connects sing-box (through libbox's PlatformInterface) to an Android VpnService, so that
 * sing-box can open the TUN device, protect its own sockets and query network interfaces. openTun
 * turns TunOptions into a VpnService.Builder with addresses, routes, a fixed IPv4 default route,
 * fixed DNS servers and excluded packages. It then establishes the interface and hands the
 * detached raw fd to libbox, keeping it in tunFd so forceCloseTun can close it later. A bad
 * builder entry is logged and skipped; only a failed establish or a failed socket protect throws.
 * The default-interface monitor reports the active network once when it starts, and most other
 * callbacks return fixed empty, null or false answers.
 */
package com.allalia.mobile.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringBox
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.NetworkInterface
import java.net.SocketException
import io.nekohasekai.libbox.NetworkInterface as LibboxNetworkInterface

class SingBoxAndroidPlatform(private val service: VpnService) : PlatformInterface {
    /**
     * Supplies the active network, its link properties and its metered flag to the
     * default-interface monitor and to every interface built in getInterfaces.
     */
    private val connectivityManager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Written by openTun and read and cleared by forceCloseTun, which may run on another thread.
     * Null means no TUN fd is held here.
     */
    @Volatile
    private var tunFd: Int? = null

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = false

    override fun autoDetectInterfaceControl(fd: Int) {
        MobileDiagnosticLog.info("sing_box_protect_fd_start fd=$fd")
        // Protecting the fd keeps sing-box's outbound socket out of the VPN, so its own upstream
        // traffic does not loop back into the TUN. If protect fails, error() throws
        // IllegalStateException back to the caller.
        if (!service.protect(fd)) {
            error("Failed to protect sing-box outbound socket fd=$fd")
        }
        MobileDiagnosticLog.info("sing_box_protect_fd_ok fd=$fd")
    }

    override fun openTun(options: TunOptions): Int {
        MobileDiagnosticLog.info("sing_box_open_tun_start mtu=${options.mtu}")
        // A non-positive MTU falls back to the shared constant. For example, mtu 0 gives 1400 and
        // mtu 9000 stays 9000.
        val builder = service.Builder()
            .setSession("AllaLia Android")
            .setMtu(options.mtu.takeIf { it > 0 } ?: SingBoxConfigBuilder.MOBILE_TUN_MTU)

        addAddresses(builder, options.inet4Address)
        addAddresses(builder, options.inet6Address)
        addRoutes(builder, options.inet4RouteRange, options.inet4RouteAddress)
        addRoutes(builder, options.inet6RouteRange, options.inet6RouteAddress)
        addRequiredDefaultRoutes(builder)
        addDnsServers(builder, options.dnsServerAddress)

        // Each package is tried on its own, because addDisallowedApplication throws for a package
        // that is not installed. The failure is logged and the remaining packages are still
        // excluded.
        iterateStrings(options.excludePackage).forEach { packageName ->
            runCatching { builder.addDisallowedApplication(packageName) }
                .onFailure { MobileDiagnosticLog.warn("sing_box_exclude_package_failed package=$packageName error=${it.message}") }
        }

        // setMetered exists only from API 29 (Q), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        builder.setBlocking(true)

        MobileDiagnosticLog.info("sing_box_open_tun_establish_start")
        // establish returns null when the VPN cannot be set up, for example when the app is not
        // prepared; that case throws here.
        val descriptor: ParcelFileDescriptor = builder.establish()
            ?: error("Failed to establish sing-box Android TUN interface.")
        MobileDiagnosticLog.info("sing_box_open_tun_establish_ok fd=${descriptor.fd}")
        // detachFd takes the raw int out of the ParcelFileDescriptor, so closing or collecting
        // that wrapper no longer closes the fd. Only the int returned to libbox and the copy kept
        // in tunFd remain.
        return descriptor.detachFd().also {
            tunFd = it
            MobileDiagnosticLog.info("sing_box_open_tun_detached fd=$it")
        }
    }

    fun forceCloseTun() {
        // Clearing tunFd before closing makes a second call return early, so the same fd number is
        // never closed twice.
        val fd = tunFd ?: return
        tunFd = null
        runCatching {
            // adoptFd wraps the raw int again so that close() releases it. A failure is logged and
            // not rethrown.
            ParcelFileDescriptor.adoptFd(fd).close()
        }.onSuccess {
            MobileDiagnosticLog.info("sing_box_tun_fd_force_closed fd=$fd")
        }.onFailure { error ->
            MobileDiagnosticLog.warn("sing_box_tun_fd_force_close_failed fd=$fd error=${error.message}")
        }
    }

    override fun useProcFS(): Boolean = false

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner = ConnectionOwner().apply {
        // The arguments are ignored: every lookup reports an unknown owner with uid -1, empty
        // strings and no package names.
        userId = -1
        userName = ""
        processPath = ""
        androidPackageNames = ListStringIterator(emptyList())
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        MobileDiagnosticLog.info("sing_box_default_interface_monitor_start")
        // With no active network, the name is empty and interfaceIndex returns 0.
        val network = connectivityManager.activeNetwork
        val linkProperties = network?.let { connectivityManager.getLinkProperties(it) }
        val name = linkProperties?.interfaceName.orEmpty()
        val index = interfaceIndex(name)
        MobileDiagnosticLog.info("sing_box_default_interface_update name=$name index=$index")
        // The listener is called once, synchronously, and no callback is registered, so later
        // network changes are not reported.
        listener.updateDefaultInterface(
            name,
            index,
            connectivityManager.isActiveNetworkMetered,
            false,
        )
        MobileDiagnosticLog.info("sing_box_default_interface_monitor_ok")
    }

    /**
     * Nothing was registered at start, so closing only logs.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        MobileDiagnosticLog.info("sing_box_default_interface_monitor_close")
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        MobileDiagnosticLog.info("sing_box_get_interfaces_start")
        val interfaces = try {
            // getNetworkInterfaces may return null, and a SocketException is also mapped to an
            // empty list.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        } catch (_: SocketException) {
            emptyList()
        }
        val result = interfaces.map { networkInterface ->
            val addresses = networkInterface.interfaceAddresses.mapNotNull { address ->
                val inet = address.address
                // Strips an IPv6 scope suffix. For example, "fe80::1%wlan0" with prefix 64 becomes
                // "fe80::1/64". An address with no host is dropped.
                val host = inet?.hostAddress?.substringBefore('%')?.takeIf { it.isNotBlank() }
                host?.let { "$it/${address.networkPrefixLength}" }
            }
            LibboxNetworkInterface().apply {
                index = networkInterface.index
                name = networkInterface.name.orEmpty()
                // Reading the MTU can throw; 1500 is used then.
                mtu = runCatching { networkInterface.mtu }.getOrDefault(1500)
                this.addresses = ListStringIterator(addresses)
                flags = 0
                // 0 = Wi-Fi, 1 = cellular, 2 = ethernet, 3 = other
                type = when {
                    // Type is guessed from the name prefix only. For example, "rmnet_data0" gives
                    // 1 and "tun0" gives 3.
                    name.startsWith("wlan", ignoreCase = true) -> 0
                    name.startsWith("rmnet", ignoreCase = true) -> 1
                    name.startsWith("ccmni", ignoreCase = true) -> 1
                    name.startsWith("eth", ignoreCase = true) -> 2
                    else -> 3
                }
                dnsServer = ListStringIterator(emptyList())
                // Every interface gets the metered flag of the active network, not its own.
                metered = connectivityManager.isActiveNetworkMetered
            }
        }
        MobileDiagnosticLog.info("sing_box_get_interfaces_ok count=${result.size}")
        return ListNetworkInterfaceIterator(result)
    }

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    override fun systemCertificates(): StringIterator {
        MobileDiagnosticLog.info("sing_box_system_certificates_empty")
        return ListStringIterator(emptyList())
    }

    override fun clearDNSCache() = Unit

    override fun sendNotification(notification: Notification) = Unit

    /**
     * Drains the iterator; a rejected address is logged and the loop continues.
     */
    private fun addAddresses(builder: VpnService.Builder, iterator: RoutePrefixIterator) {
        while (iterator.hasNext()) {
            val route = iterator.next()
            val address = route.address()
            val prefix = route.prefix()
            runCatching { builder.addAddress(address, prefix) }
                .onFailure { MobileDiagnosticLog.warn("sing_box_add_address_failed address=$address/$prefix error=${it.message}") }
        }
    }

    private fun addRoutes(
        builder: VpnService.Builder,
        rangeIterator: RoutePrefixIterator,
        addressIterator: RoutePrefixIterator,
    ) {
        // Range entries are added first, then address entries, both through addRoute with the same
        // log-and-continue handling.
        while (rangeIterator.hasNext()) {
            val route = rangeIterator.next()
            val address = route.address()
            val prefix = route.prefix()
            runCatching {
                builder.addRoute(address, prefix)
                MobileDiagnosticLog.info("sing_box_add_route route=$address/$prefix")
            }.onFailure { MobileDiagnosticLog.warn("sing_box_add_route_failed route=$address/$prefix error=${it.message}") }
        }
        while (addressIterator.hasNext()) {
            val route = addressIterator.next()
            val address = route.address()
            val prefix = route.prefix()
            runCatching {
                builder.addRoute(address, prefix)
                MobileDiagnosticLog.info("sing_box_add_route route=$address/$prefix")
            }.onFailure { MobileDiagnosticLog.warn("sing_box_add_route_failed route=$address/$prefix error=${it.message}") }
        }
    }

    private fun addRequiredDefaultRoutes(builder: VpnService.Builder) {
        // Holds a single entry, the IPv4 default route.
        listOf(
            "0.0.0.0" to 0,
        ).forEach { (address, prefix) ->
            runCatching {
                builder.addRoute(address, prefix)
                MobileDiagnosticLog.info("sing_box_add_required_default_route route=$address/$prefix")
            }.onFailure { MobileDiagnosticLog.warn("sing_box_add_required_default_route_failed route=$address/$prefix error=${it.message}") }
        }
    }

    // Fixed public resolvers; the address supplied by sing-box is not used.
    private fun addDnsServers(builder: VpnService.Builder, dnsServerAddress: StringBox) {
        listOf(
            "1.1.1.1",
            "9.9.9.9",
        ).forEach { dns ->
            runCatching { builder.addDnsServer(dns) }
                .onFailure { MobileDiagnosticLog.warn("sing_box_add_dns_failed server=$dns error=${it.message}") }
        }
    }

    /**
     * Returns 0 for a blank name, an unknown name or any lookup failure.
     */
    private fun interfaceIndex(name: String): Int {
        if (name.isBlank()) {
            return 0
        }
        return runCatching { NetworkInterface.getByName(name)?.index ?: 0 }.getOrDefault(0)
    }

    /**
     * Copies the iterator into a list; the iterator is fully consumed afterwards.
     */
    private fun iterateStrings(iterator: StringIterator): List<String> {
        val result = mutableListOf<String>()
        while (iterator.hasNext()) {
            result.add(iterator.next())
        }
        return result
    }
}
