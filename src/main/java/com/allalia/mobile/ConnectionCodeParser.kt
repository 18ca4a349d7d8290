/*
 * Turns a connection code into an ImportedConnectionProfile by cleaning and re-padding the text,
 * decoding URL-safe Base64 to UTF-8 JSON, and checking kind, version and Android target before
 * reading sections. Failures surface as exceptions: IllegalArgumentException from require,
 * JSONException from missing required keys.
 */
package com.allalia.mobile

import android.util.Base64
import org.json.JSONObject

object ConnectionCodeParser {
    private const val KIND = "allalia-connection"
    private const val VERSION = 1
    private const val SCHEME = "allalia://"
    private val VALID_MODES = setOf("plain", "tls", "websocket", "ws+tls")

    fun parseAndroidProfile(code: String): ImportedConnectionProfile {
        // Trimming runs before removePrefix so leading spaces don't hide the scheme; inner
        // whitespace such as line breaks is then dropped.
        val stripped = code
            .trim()
            .removePrefix(SCHEME)
            .filterNot { it.isWhitespace() }
        // Codes may omit the trailing Base64 padding, so restore it before decoding.
        val padded = stripped + "=".repeat((4 - stripped.length % 4) % 4)
        // Example: 22 characters give (4 - 2) % 4 = 2 padding signs, 24 give 0.
        val decoded = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
        val root = JSONObject(String(decoded, Charsets.UTF_8))
        require(root.getString("kind") == KIND) { "Unsupported connection code kind." }
        require(root.getInt("version") == VERSION) { "Unsupported connection code version." }
        val client = root.optJSONObject("client")
        // A missing client object or target_platform counts as desktop, so such codes fail the
        // check below.
        val targetPlatform = client?.optString("target_platform", "desktop") ?: "desktop"
        require(targetPlatform == "android") {
            "This code targets $targetPlatform. Import an Android-targeted code."
        }
        // These five sections are mandatory; getJSONObject throws JSONException if one is absent.
        val profile = root.getJSONObject("profile")
        val entry = root.getJSONObject("entry")
        val exit = root.getJSONObject("exit")
        val auth = root.getJSONObject("auth")
        val healthcheck = root.getJSONObject("healthcheck")
        val transportObj = root.optJSONObject("transport")
        val access = client?.optJSONObject("access")
        // ttl_days defaults to 0 when access or the key is missing.
        val ttlDaysInt = access?.optInt("ttl_days", 0) ?: 0
        // Optional tokens and access strings become null when blank, since optString yields empty
        // text for absent keys. An explicit is_trial wins; otherwise a ttl of exactly 1 marks a
        // trial.
        return ImportedConnectionProfile(
            profileId = profile.getString("id"),
            profileName = profile.getString("name"),
            entry = parseRoute(entry),
            exit = parseRoute(exit),
            clientToken = auth.getString("client_token"),
            codeToken = auth.optString("code_token").takeIf { it.isNotBlank() },
            exitClientToken = auth.optString("exit_client_token").takeIf { it.isNotBlank() },
            relayToken = auth.optString("relay_token").takeIf { it.isNotBlank() },
            healthcheckUrl = healthcheck.getString("url"),
            healthExpectedBodyContains = healthcheck.optString("expected_body_contains", ""),
            transport = parseTransport(transportObj),
            accessCodeId = access?.optString("code_id")?.takeIf { it.isNotBlank() },
            accessTtlDays = ttlDaysInt,
            accessValidUntil = access?.optString("valid_until")?.takeIf { it.isNotBlank() },
            accessIsTrial = access?.optBoolean("is_trial", ttlDaysInt == 1) ?: (ttlDaysInt == 1),
        )
    }

    /**
     * All four keys are required and throw JSONException when missing.
     */
    private fun parseRoute(section: JSONObject): RouteSection {
        return RouteSection(
            controlHost = section.getString("control_host"),
            controlPort = section.getInt("control_port"),
            dataHost = section.getString("data_host"),
            dataPort = section.getInt("data_port"),
        )
    }

    private fun parseTransport(section: JSONObject?): TransportConfig {
        val camo = section?.optJSONObject("camouflage")
        // The plain fallback covers only a missing key; empty or unknown modes are normalised at
        // construction.
        val mode = camo?.optString("mode", "plain") ?: "plain"
        // Blank ALPN entries are skipped with order kept; no alpn array yields an empty list.
        val alpn = buildList {
            val array = camo?.optJSONArray("alpn")
            if (array != null) {
                for (index in 0 until array.length()) {
                    val value = array.optString(index)
                    if (value.isNotBlank()) add(value)
                }
            }
        }
        return TransportConfig(
            camouflage = CamouflageConfig(
                mode = if (mode in VALID_MODES) mode else "plain",
                serverName = camo?.optString("server_name")?.takeIf { it.isNotBlank() },
                alpn = alpn,
                wsHost = camo?.optString("ws_host")?.takeIf { it.isNotBlank() },
                wsPath = camo?.optString("ws_path")?.takeIf { it.isNotBlank() },
            ),
        )
    }
}
