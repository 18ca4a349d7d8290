/*
 * Defines the immutable snapshot that the screens render, and its starting value.
 * MobileClientStore builds each next snapshot from the previous one with copy, so optional fields
 * it never sets stay null or false.
 */
package com.allalia.mobile

/**
 * What the screens show. Blank strings stand for values that are not known.
 */
data class MobileClientSnapshot(
    val state: ClientTopLevelState,
    val profileId: String,
    val profileName: String,
    val connectionCode: String,
    val lastMessage: String,
    val entryTarget: String,
    val exitTarget: String,
    val clientIp: String? = null,
    val clientCountry: String? = null,
    val profileAccessMessage: String? = null,
    val accessExpiryMessage: String? = null,
    val accessExpired: Boolean = false,
    val accessExpiresSoon: Boolean = false,
)

/**
 * This is the state before any key exists. MobileClientStore starts from it and returns it when
 * nothing is saved. Its empty connectionCode is what makes MainActivity restore the saved profile.
 */
fun defaultMobileClientSnapshot(): MobileClientSnapshot = MobileClientSnapshot(
    state = ClientTopLevelState.ImportRequired,
    profileId = "import-required",
    profileName = "",
    connectionCode = "",
    lastMessage = "Импортируйте ключ доступа.",
    entryTarget = "",
    exitTarget = "",
)
