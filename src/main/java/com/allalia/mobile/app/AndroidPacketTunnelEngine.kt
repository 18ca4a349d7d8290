package com.allalia.mobile.app

/**
 * The service's own packet engine from before the sing-box dataplane. AllaLiaVpnService still
 * stops it in cleanupResources, but nothing starts one, so it holds nothing to stop.
 */
internal class AndroidPacketTunnelEngine {
    fun stop() = Unit
}
