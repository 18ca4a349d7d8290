package com.allalia.mobile.app

// TEMPORARY compile stub, replaced by the Service work.
internal class AndroidRelayPacketTunnelSession
