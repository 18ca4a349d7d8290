package com.allalia.mobile

/**
 * The state that the screens show.
 */
enum class ClientTopLevelState {
    ImportRequired,
    Disconnected,
    ConnectingEntry,
    ConnectingExit,
    Connected,
    Reconnecting,
    Revoked,
    Error,
}
