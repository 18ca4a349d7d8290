/*
 * Carries each local SOCKS server's port into the sing-box config.
 */
package com.allalia.mobile.app

data class SingBoxLocalOutbounds(
    val autoSocksPort: Int,
    val directSocksPort: Int,
    val ruSingleSocksPort: Int,
    val foreignDoubleSocksPort: Int,
    val foreignSingleSocksPort: Int
)
