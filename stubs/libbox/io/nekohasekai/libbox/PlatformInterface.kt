// Stand-in for sing-box's Android library (libbox): the platform side that the app implements.
package io.nekohasekai.libbox

interface PlatformInterface {
    fun localDNSTransport(): LocalDNSTransport?
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun autoDetectInterfaceControl(fd: Int)
    fun openTun(options: TunOptions): Int
    fun useProcFS(): Boolean
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun readWIFIState(): WIFIState?
    fun systemCertificates(): StringIterator
    fun clearDNSCache()
    fun sendNotification(notification: Notification)
}

/**
 * Empty in this stub, unlike libbox, where it declares raw, lookup and exchange for platform DNS.
 */
interface LocalDNSTransport

interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

class StringBox(val value: String)

class NetworkInterface {
    var index: Int = 0
    var name: String = ""
    var mtu: Int = 0
    var addresses: StringIterator? = null
    var flags: Int = 0
    var type: Int = 0
    var dnsServer: StringIterator? = null
    var metered: Boolean = false
}

class ConnectionOwner {
    var userId: Int = 0
    var userName: String = ""
    var processPath: String = ""
    var androidPackageNames: StringIterator? = null
}

class TunOptions(
    val mtu: Int,
    val inet4Address: RoutePrefixIterator,
    val inet6Address: RoutePrefixIterator,
    val inet4RouteRange: RoutePrefixIterator,
    val inet4RouteAddress: RoutePrefixIterator,
    val inet6RouteRange: RoutePrefixIterator,
    val inet6RouteAddress: RoutePrefixIterator,
    val dnsServerAddress: StringBox,
    val excludePackage: StringIterator,
)

/**
 * No fields in this stub, unlike libbox, where WIFIState carries the network's SSID and BSSID.
 */
class WIFIState

class Notification
