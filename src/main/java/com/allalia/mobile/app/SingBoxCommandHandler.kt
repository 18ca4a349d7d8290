package com.allalia.mobile.app

import io.nekohasekai.libbox.CommandServerHandler

/**
 * Passes what the sing-box service reports on to the tunnel's status publisher.
 */
class SingBoxCommandHandler(private val statusPublisher: (String) -> Unit) : CommandServerHandler {
    override fun serviceStatus(message: String) {
        statusPublisher(message)
    }
}
