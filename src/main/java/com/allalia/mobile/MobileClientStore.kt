package com.allalia.mobile

import org.json.JSONException
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Holds the current profile and works out the next snapshot for each event. Every method returns
 * the snapshot that the screens show next.
 */
class MobileClientStore(private val persistedProfileStore: PersistedProfileStore) {
    private companion object {
        const val SCHEME = "allalia://"
        val EXPIRES_SOON_WITHIN: Duration = Duration.ofDays(3)
        val EXPIRY_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())
    }

    /**
     * Null until a code is imported or restored.
     */
    private var profile: ImportedConnectionProfile? = null
    private var snapshot = defaultMobileClientSnapshot()

    /**
     * A code the parser refuses gives Error and saves nothing; the current profile stays.
     */
    fun importConnectionCode(code: String): MobileClientSnapshot {
        // Kept in one form: the scheme and the payload without whitespace, as the parser reads it.
        val normalizedCode = SCHEME + code.trim().removePrefix(SCHEME).filterNot { it.isWhitespace() }
        val parsed = try {
            ConnectionCodeParser.parseAndroidProfile(normalizedCode)
        } catch (error: JSONException) {
            return update(snapshot.copy(state = ClientTopLevelState.Error, lastMessage = importError(error)))
        } catch (error: IllegalArgumentException) {
            return update(snapshot.copy(state = ClientTopLevelState.Error, lastMessage = importError(error)))
        }
        persistedProfileStore.save(PersistedProfile(normalizedCode))
        profile = parsed
        val expiry = parsed.accessValidUntil?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }
        val now = Instant.now()
        val expired = expiry != null && !expiry.isAfter(now)
        val expiresSoon = expiry != null && !expired && expiry.isBefore(now.plus(EXPIRES_SOON_WITHIN))
        val keyKind = if (parsed.accessIsTrial) "Пробный ключ" else "Ключ"
        val expiryMessage = expiry?.let {
            val date = EXPIRY_FORMAT.format(it)
            when {
                expired -> "$keyKind истёк $date. Получите и добавьте новый ключ."
                expiresSoon -> "$keyKind скоро истечёт: действует до $date."
                else -> "$keyKind действует до $date."
            }
        }
        return update(
            MobileClientSnapshot(
                state = ClientTopLevelState.Disconnected,
                profileId = parsed.profileId,
                profileName = parsed.profileName,
                connectionCode = normalizedCode,
                lastMessage = "Ключ сохранён: ${parsed.profileName}.",
                entryTarget = "${parsed.entry.controlHost}:${parsed.entry.controlPort}",
                exitTarget = "${parsed.exit.controlHost}:${parsed.exit.controlPort}",
                accessExpiryMessage = expiryMessage,
                accessExpired = expired,
                accessExpiresSoon = expiresSoon,
            ),
        )
    }

    /**
     * The saved code gives the same snapshot as importing it again; nothing saved gives the default.
     */
    fun restorePersistedProfile(): MobileClientSnapshot {
        val saved = persistedProfileStore.read()
        if (saved == null) {
            profile = null
            return update(defaultMobileClientSnapshot())
        }
        return importConnectionCode(saved.connectionCode)
    }

    /**
     * Takes {"profile_id", "status": "revoked" | "active", "message"} for the current profile. Anything
     * else changes only lastMessage, which says why.
     */
    fun applyManagerPolicySnapshot(rawJson: String): MobileClientSnapshot {
        val policy = try {
            JSONObject(rawJson)
        } catch (_: JSONException) {
            return update(snapshot.copy(lastMessage = "Не удалось прочитать политику доступа."))
        }
        val profileId = policy.optString("profile_id")
        if (profile == null || profileId != profile?.profileId) {
            return update(snapshot.copy(lastMessage = "Политика доступа относится к другому профилю."))
        }
        return when (val status = policy.optString("status")) {
            "revoked" -> {
                val message = policy.optString("message").ifBlank { "Доступ к профилю отозван." }
                update(
                    snapshot.copy(
                        state = ClientTopLevelState.Revoked,
                        profileAccessMessage = message,
                        lastMessage = message,
                    ),
                )
            }
            "active" -> update(
                snapshot.copy(
                    state = if (snapshot.state == ClientTopLevelState.Revoked) {
                        ClientTopLevelState.Disconnected
                    } else {
                        snapshot.state
                    },
                    profileAccessMessage = null,
                    lastMessage = "Доступ к профилю активен.",
                ),
            )
            else -> update(snapshot.copy(lastMessage = "Неизвестный статус политики доступа: $status."))
        }
    }

    /**
     * Only moves to the state that waits for the VPN permission; without a profile, asks for a key.
     */
    fun onVpnPermissionRequired(): MobileClientSnapshot {
        if (profile == null) {
            return update(
                snapshot.copy(
                    state = ClientTopLevelState.ImportRequired,
                    lastMessage = "Сначала импортируйте ключ доступа.",
                ),
            )
        }
        return update(
            snapshot.copy(
                state = ClientTopLevelState.Disconnected,
                lastMessage = "Разрешите приложению подключение VPN.",
            ),
        )
    }

    fun onTunnelServiceStopping(message: String): MobileClientSnapshot = onTunnelServiceStopped(message)

    /**
     * Disconnected, or ImportRequired without a profile; a standing revocation stays Revoked with
     * its message. IP and country are cleared.
     */
    fun onTunnelServiceStopped(message: String): MobileClientSnapshot = update(
        snapshot.copy(
            state = when {
                revoked() -> ClientTopLevelState.Revoked
                profile == null -> ClientTopLevelState.ImportRequired
                else -> ClientTopLevelState.Disconnected
            },
            lastMessage = snapshot.profileAccessMessage ?: message,
            clientIp = null,
            clientCountry = null,
        ),
    )

    /**
     * A start after a connection was up is a reconnect.
     */
    fun onTunnelServiceStarting(): MobileClientSnapshot {
        val reconnecting = snapshot.state == ClientTopLevelState.Connected ||
            snapshot.state == ClientTopLevelState.Reconnecting
        return update(
            snapshot.copy(
                state = if (reconnecting) ClientTopLevelState.Reconnecting else ClientTopLevelState.ConnectingEntry,
                lastMessage = if (reconnecting) "Переподключаю VPN…" else "Подключаюсь к входному узлу…",
            ),
        )
    }

    /**
     * A null IP or country keeps the last known one.
     */
    fun onTunnelServiceRunning(message: String, clientIp: String?, clientCountry: String?): MobileClientSnapshot =
        update(
            snapshot.copy(
                state = ClientTopLevelState.Connected,
                lastMessage = message,
                clientIp = clientIp ?: snapshot.clientIp,
                clientCountry = clientCountry ?: snapshot.clientCountry,
            ),
        )

    /**
     * A standing revocation stays Revoked with its message.
     */
    fun onTunnelServiceError(message: String): MobileClientSnapshot = update(
        snapshot.copy(
            state = if (revoked()) ClientTopLevelState.Revoked else ClientTopLevelState.Error,
            lastMessage = snapshot.profileAccessMessage ?: message,
        ),
    )

    /**
     * Only a revocation sets profileAccessMessage; an "active" snapshot or a new import clears it.
     */
    private fun revoked(): Boolean = snapshot.profileAccessMessage != null

    private fun importError(error: Exception): String =
        "Не удалось импортировать ключ: ${error.message ?: error.javaClass.simpleName}"

    private fun update(next: MobileClientSnapshot): MobileClientSnapshot {
        snapshot = next
        return next
    }
}
