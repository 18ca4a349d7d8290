/*
 * Immutable result of ConnectionCodeParser.parseAndroidProfile; nullable tokens and access fields
 * are null when the code left them blank, and accessTtlDays is 0 when absent.
 */
package com.allalia.mobile

data class ImportedConnectionProfile(
    val profileId: String,
    val profileName: String,
    val entry: RouteSection,
    val exit: RouteSection,
    val clientToken: String,
    val codeToken: String?,
    val exitClientToken: String?,
    val relayToken: String?,
    val healthcheckUrl: String,
    val healthExpectedBodyContains: String,
    val transport: TransportConfig,
    val accessCodeId: String?,
    val accessTtlDays: Int,
    val accessValidUntil: String?,
    val accessIsTrial: Boolean,
)
