/*
 * Robolectric tests of RoutePolicy, which picks a route action for a host, keeps a whitelist for
 * each country mode, and feeds route rules to SingBoxConfigBuilder. setUp calls init with the
 * application context before each test. Later steps read state left by earlier ones in the same
 * test, so the order of calls within a test matters. The tests check rule order for both
 * countries, how the whitelist is kept per mode across init, and that the built config's rules,
 * DNS detour and outbound ports follow the policy.
 */
package com.allalia.mobile.app

import android.content.Context
import com.allalia.mobile.app.RouteAction.DIRECT
import com.allalia.mobile.app.RouteAction.FOREIGN_DOUBLE
import com.allalia.mobile.app.RouteAction.FOREIGN_SINGLE
import com.allalia.mobile.app.RouteAction.RU_SINGLE
import com.allalia.mobile.app.UserCountryOverride.AUTO
import com.allalia.mobile.app.UserCountryOverride.NON_RU
import com.allalia.mobile.app.UserCountryOverride.RU
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoutePolicyTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = RoutePolicy.init(context)

    /**
     * Passes the same string for both host arguments of determineRoute.
     */
    private fun route(host: String) = RoutePolicy.determineRoute(host, host)

    @Test
    fun determineRouteFollowsRuleOrderForBothCountries() {
        // A force-foreign suffix is whitelisted below yet still routes foreign, showing that
        // forcing is checked ahead of the whitelist.
        val forced = RoutePolicy.forceForeignDomainSuffixes().first()
        RoutePolicy.setOverride(RU)
        // Takes any .ru entry of the RU whitelist.
        val whitelisted = RoutePolicy.activeWhitelist.first { it.endsWith(".ru") }
        RoutePolicy.addToWhitelist(forced)
        assertEquals(FOREIGN_DOUBLE, route("api.$forced"))
        // Subdomains of a whitelisted entry match as well.
        assertEquals(DIRECT, route("music.$whitelisted"))
        assertEquals(DIRECT, route(whitelisted))
        assertEquals(RU_SINGLE, route("example.ru"))
        assertEquals(RU_SINGLE, route("example.xn--p1ai"))
        assertEquals(FOREIGN_DOUBLE, route("example.com"))
        // example.rux is not under .ru, so matching is by whole label rather than by plain text
        // suffix.
        assertEquals(FOREIGN_DOUBLE, route("example.rux"))
        // In NON_RU mode the same hosts take the single foreign route, and the RU whitelist entry,
        // which is not on this mode's list, falls to RU_SINGLE.
        RoutePolicy.setOverride(NON_RU)
        assertEquals(FOREIGN_SINGLE, route(forced))
        assertEquals(RU_SINGLE, route(whitelisted))
        assertEquals(FOREIGN_SINGLE, route("example.com"))
        // In AUTO mode the detected country decides. With none set, the non-RU result is expected;
        // after RU is detected, the RU result is expected.
        RoutePolicy.setOverride(AUTO)
        assertEquals(FOREIGN_SINGLE, route("example.com"))
        RoutePolicy.setDetectedCountry("RU")
        assertEquals(FOREIGN_DOUBLE, route("example.com"))
        assertEquals(DIRECT, route(whitelisted))
    }

    @Test
    fun whitelistIsPerModeAndKeptAcrossInit() {
        // NON_RU starts with an empty list and RU with a non-empty default list, and each mode
        // keeps its own additions and removals.
        RoutePolicy.setOverride(NON_RU)
        assertEquals(emptySet<String>(), RoutePolicy.activeWhitelist)
        RoutePolicy.addToWhitelist("example.com")
        RoutePolicy.addToWhitelist("example.org")
        RoutePolicy.removeFromWhitelist("example.org")
        RoutePolicy.setOverride(RU)
        val defaults = RoutePolicy.activeWhitelist
        assertTrue(defaults.isNotEmpty() && "example.com" !in defaults)
        RoutePolicy.addToWhitelist("example.net")
        RoutePolicy.removeFromWhitelist(defaults.first())
        RoutePolicy.setDetectedCountry("DE")

        // A fresh init must read back the override, the detected country, and the RU list with one
        // default removed and one domain added.
        RoutePolicy.init(context)
        assertEquals(RU, RoutePolicy.userCountryOverride)
        assertEquals("DE", RoutePolicy.userCountry)
        assertEquals(defaults - defaults.first() + "example.net", RoutePolicy.activeWhitelist)
        // resetWhitelist acts on the active mode only: RU returns to its defaults while NON_RU
        // keeps example.com until it is reset itself.
        RoutePolicy.resetWhitelist()
        assertEquals(defaults, RoutePolicy.activeWhitelist)
        RoutePolicy.setOverride(NON_RU)
        assertEquals(setOf("example.com"), RoutePolicy.activeWhitelist)
        RoutePolicy.resetWhitelist()
        // After the reset, init reads NON_RU back with an empty list, showing the reset was saved.
        RoutePolicy.init(context)
        assertEquals(emptySet<String>(), RoutePolicy.activeWhitelist)
    }

    @Test
    fun configRulesFollowThePolicyForBothCountries() {
        // Pairs each mode with the outbound its foreign traffic takes: the double one for RU and
        // the single one for non-RU.
        for ((mode, foreign) in listOf(RU to "allalia-foreign-double", NON_RU to "allalia-foreign-single")) {
            RoutePolicy.setOverride(mode)
            RoutePolicy.addToWhitelist("example.com")
            // The five local ports are distinct, so the map below shows which port went to which
            // tag.
            val config = JSONObject(SingBoxConfigBuilder.build("com.allalia.mobile", SingBoxLocalOutbounds(1, 2, 3, 4, 5)))
            val rules = config.getJSONObject("route").getJSONArray("rules")
            val got = (0 until rules.length()).map { i ->
                val rule = rules.getJSONObject(i)
                // Flattens each rule to match>outbound. The match is the joined domain suffixes,
                // else the port, else the action, and a rule without an outbound has an empty
                // right side.
                val match = rule.optJSONArray("domain_suffix")?.let { a -> (0 until a.length()).joinToString(",") { a.getString(it) } }
                "${match ?: rule.opt("port") ?: rule.getString("action")}>${rule.optString("outbound")}"
            }
            // The expected order is sniff, DNS hijack, the forced-foreign suffixes, the active
            // whitelist to direct, the RU-zone suffixes to ru-single, and port 853 to the foreign
            // outbound.
            val expected = listOf("sniff>", "hijack-dns>") +
                RoutePolicy.forceForeignDomainSuffixes().map { "$it>$foreign" } +
                RoutePolicy.activeWhitelist.map { "$it>allalia-direct" } +
                listOf("ru,su,xn--p1ai,by,kz>allalia-ru-single", "853>$foreign")
            assertEquals(expected, got)
            val dns = config.getJSONObject("dns").getJSONArray("servers").getJSONObject(0)
            // The first DNS server must also detour through the foreign outbound.
            assertEquals(foreign, dns.getString("detour"))
            val outbounds = config.getJSONArray("outbounds")
            // Index 0 is skipped; each remaining outbound maps its tag to its server port.
            val ports = (1 until outbounds.length()).associate { i ->
                outbounds.getJSONObject(i).let { it.getString("tag") to it.getInt("server_port") }
            }
            assertEquals(
                mapOf("allalia-auto" to 1, "allalia-direct" to 2, "allalia-ru-single" to 3, "allalia-foreign-double" to 4, "allalia-foreign-single" to 5),
                ports,
            )
        }
    }
}
