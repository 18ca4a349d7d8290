/*
 * Builds the sing-box JSON configuration as a string: a TUN inbound, DNS through one UDP server
 * sent via a local proxy outbound, ordered route rules and loopback SOCKS5 outbounds. sing-box
 * matches route rules in array order, so the order in which build appends them decides precedence.
 * Sniffing and DNS hijack come first, then forced-foreign suffixes, then the whitelist, then the
 * fixed suffix list, then port 853. Traffic that matches no rule falls through to allalia-auto.
 * RoutePolicy.isRuUser() chooses which foreign outbound carries DNS and forced-foreign domains,
 * and SingBoxLocalOutbounds supplies every SOCKS port.
 */
package com.allalia.mobile.app

import org.json.JSONArray
import org.json.JSONObject

object SingBoxConfigBuilder {
    /**
     * All of these suffixes share one rule routed to allalia-ru-single.
     */
    internal val RU_DOMAIN_SUFFIXES = listOf(
        "ru",
        "su",
        "xn--p1ai",
        "by",
        "kz",
    )

    /**
     * packageName goes into the TUN's exclude_package, so this app's own traffic stays out of the
     * TUN.
     */
    fun build(
        packageName: String,
        outbounds: SingBoxLocalOutbounds,
    ): String {
        val ruSingleRuleOutbound = "allalia-ru-single"
        val foreignDoubleRuleOutbound = "allalia-foreign-double"
        val foreignSingleRuleOutbound = "allalia-foreign-single"
        // A RU user sends proxy DNS, forced-foreign suffixes and port 853 through
        // allalia-foreign-double; everyone else uses allalia-foreign-single.
        val proxyDnsFinal = if (RoutePolicy.isRuUser()) foreignDoubleRuleOutbound else foreignSingleRuleOutbound
        val dnsServers = JSONArray()
            .put(
                JSONObject()
                    .put("tag", "proxy-dns")
                    .put("type", "udp")
                    .put("server", "1.1.1.1")
                    .put("server_port", 53)
                    .put("detour", proxyDnsFinal),
            )

        val rules = JSONArray()
        // Sniffing comes first so that domain names are known before the domain_suffix rules below
        // are checked.
        rules.put(
            JSONObject()
                .put("inbound", JSONArray().put("tun-in"))
                .put("action", "sniff")
                .put("timeout", "1s"),
        )
        rules.put(
            JSONObject()
                .put("protocol", "dns")
                .put("action", "hijack-dns"),
        )

        // Each suffix gets its own rule, placed ahead of the whitelist, so a suffix present in
        // both lists goes to the foreign outbound.
        RoutePolicy.forceForeignDomainSuffixes().forEach { suffix ->
            rules.put(
                JSONObject()
                    .put("domain_suffix", JSONArray().put(suffix))
                    .put("outbound", if (RoutePolicy.isRuUser()) foreignDoubleRuleOutbound else foreignSingleRuleOutbound),
            )
        }

        RoutePolicy.activeWhitelist.forEach { suffix ->
            rules.put(
                JSONObject()
                    .put("domain_suffix", JSONArray().put(suffix))
                    .put("outbound", "allalia-direct"),
            )
        }

        // Placed after the whitelist, so a whitelisted domain under one of these suffixes still
        // goes direct.
        rules.put(
            JSONObject()
                .put("domain_suffix", JSONArray(RU_DOMAIN_SUFFIXES))
                .put("outbound", ruSingleRuleOutbound),
        )
        // Port 853 (DNS over TLS) takes the same outbound as proxy DNS.
        rules.put(
            JSONObject()
                .put("port", 853)
                .put("outbound", proxyDnsFinal),
        )

        // Every tag used in the rules and DNS above must appear here; the block outbound is
        // defined but no rule here uses it.
        val outboundArray = JSONArray()
            .put(JSONObject().put("tag", "block").put("type", "block"))
            .put(localSocksOutbound("allalia-auto", outbounds.autoSocksPort))
            .put(localSocksOutbound("allalia-direct", outbounds.directSocksPort))
            .put(localSocksOutbound(ruSingleRuleOutbound, outbounds.ruSingleSocksPort))
            .put(localSocksOutbound(foreignDoubleRuleOutbound, outbounds.foreignDoubleSocksPort))
            .put(localSocksOutbound(foreignSingleRuleOutbound, outbounds.foreignSingleSocksPort))

        // Anything unmatched goes to allalia-auto. DNS is IPv4-only to match the IPv4-only default
        // route.
        return JSONObject()
            .put(
                "log",
                JSONObject()
                    .put("level", "warn")
                    .put("timestamp", true),
            )
            .put(
                "dns",
                JSONObject()
                    .put("servers", dnsServers)
                    .put("strategy", "ipv4_only")
                    .put("final", "proxy-dns"),
            )
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("type", "tun")
                        .put("tag", "tun-in")
                        .put("address", JSONArray().put("172.19.0.1/30"))
                        .put("route_address", JSONArray().put("0.0.0.0/0"))
                        .put("mtu", MOBILE_TUN_MTU)
                        .put("auto_route", true)
                        .put("strict_route", false)
                        .put("stack", "gvisor")
                        .put("exclude_package", JSONArray().put(packageName)),
                ),
            )
            .put(
                "route",
                JSONObject()
                    .put("rules", rules)
                    .put("final", "allalia-auto")
                    .put("auto_detect_interface", false),
            )
            .put("outbounds", outboundArray)
            .toString()
    }

    /**
     * Each outbound is a SOCKS5 proxy on loopback at the given port.
     */
    private fun localSocksOutbound(tag: String, port: Int): JSONObject =
        JSONObject()
            .put("tag", tag)
            .put("type", "socks")
            .put("server", "127.0.0.1")
            .put("server_port", port)
            .put("version", "5")

    /**
     * Also the fallback MTU used when opening the TUN.
     */
    internal const val MOBILE_TUN_MTU = 1400
}
