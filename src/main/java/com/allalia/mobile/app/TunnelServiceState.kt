/*
 * Enumerates the five lifecycle states a tunnel service status can report.
 */
package com.allalia.mobile.app

enum class TunnelServiceState {
    Idle,
    Starting,
    Running,
    Stopping,
    Error,
}
