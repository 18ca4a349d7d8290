package com.allalia.mobile.app

/**
 * A relay packet tunnel session from before the sing-box dataplane. AllaLiaVpnService keeps one
 * field per hop and closes them in cleanupResources, but nothing opens one.
 */
internal class AndroidRelayPacketTunnelSession
