// Stand-in for sing-box's Android library (libbox), which no registry serves, written from the
// app's calls: only the members that the app calls. It checks the config, opens the TUN through
// the app's PlatformInterface and reports its service status. It runs no proxy engine and routes
// no packets.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

object Libbox {
    @Volatile
    private var setupOptions: SetupOptions? = null

    /**
     * Keeps the process-wide options. A command server starts only after this.
     */
    fun setup(options: SetupOptions) {
        setupOptions = options
    }

    /**
     * Refuses what is not a JSON config with a tun inbound and at least one outbound.
     */
    fun checkConfig(config: String) {
        tunInbound(config)
    }

    fun newCommandServer(handler: CommandServerHandler, platform: PlatformInterface): CommandServer =
        CommandServer(handler, platform)

    internal fun isSetUp(): Boolean = setupOptions != null

    internal fun tunInbound(config: String): JSONObject {
        val root = JSONObject(config)
        val outbounds = root.optJSONArray("outbounds")
        require(outbounds != null && outbounds.length() > 0) { "config has no outbounds" }
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        return (0 until inbounds.length())
            .mapNotNull { inbounds.optJSONObject(it) }
            .firstOrNull { it.optString("type") == "tun" }
            ?: throw IllegalArgumentException("config has no tun inbound")
    }
}

/**
 * Runs one service at a time and tells its handler what the service does.
 */
class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    @Volatile
    private var started = false

    fun start() {
        check(Libbox.isSetUp()) { "libbox is not set up" }
        started = true
    }

    /**
     * Builds the TUN options from the config's tun inbound and opens the TUN through the platform.
     * The descriptor stays the platform's to close: nothing here reads it.
     */
    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server is not started" }
        val tun = Libbox.tunInbound(config)
        val addresses = prefixes(tun.optJSONArray("address"))
        val routes = prefixes(tun.optJSONArray("route_address"))
        val excluded = LinkedHashSet(strings(tun.optJSONArray("exclude_package")))
        options.excludePackage?.let { while (it.hasNext()) excluded += it.next() }
        val tunOptions = TunOptions(
            mtu = tun.optInt("mtu"),
            inet4Address = PrefixIterator(addresses.filterNot { ':' in it.address() }),
            inet6Address = PrefixIterator(addresses.filter { ':' in it.address() }),
            inet4RouteRange = PrefixIterator(emptyList()),
            inet4RouteAddress = PrefixIterator(routes.filterNot { ':' in it.address() }),
            inet6RouteRange = PrefixIterator(emptyList()),
            inet6RouteAddress = PrefixIterator(routes.filter { ':' in it.address() }),
            dnsServerAddress = StringBox(""),
            excludePackage = NameIterator(excluded.toList()),
        )
        val fd = platform.openTun(tunOptions)
        handler.serviceStatus("sing-box service started (tun fd=$fd, mtu=${tunOptions.mtu}).")
    }

    /**
     * The service holds nothing of its own to release: the TUN is the platform's to close.
     */
    fun closeService() = Unit

    fun close() {
        closeService()
        started = false
    }

    private fun strings(array: JSONArray?): List<String> =
        (0 until (array?.length() ?: 0)).mapNotNull { array?.optString(it)?.takeIf(String::isNotBlank) }

    /**
     * "172.19.0.1/30" gives 172.19.0.1 and 30. An address without a prefix is a single host.
     */
    private fun prefixes(array: JSONArray?): List<RoutePrefix> =
        strings(array).map { value ->
            val address = value.substringBefore('/')
            val hostPrefix = if (':' in address) 128 else 32
            RoutePrefix(address, value.substringAfter('/', "").toIntOrNull() ?: hostPrefix)
        }

    private class PrefixIterator(values: List<RoutePrefix>) : RoutePrefixIterator {
        private val iterator = values.iterator()
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): RoutePrefix = iterator.next()
    }

    private class NameIterator(values: List<String>) : StringIterator {
        private val iterator = values.iterator()
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
    }
}

/**
 * Hears what the command server's service does.
 */
interface CommandServerHandler {
    fun serviceStatus(message: String)
}

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
    var fixAndroidStack: Boolean = false
    var commandServerListenPort: Int = 0
    var commandServerSecret: String = ""
    var logMaxLines: Int = 0
    var debug: Boolean = false
}

class OverrideOptions {
    var autoRedirect: Boolean = false
    var excludePackage: StringIterator? = null
}
