package com.allalia.mobile.app

/**
 * Identifies one TCP flow of the packet tunnel by its ports.
 */
internal data class FlowKey(
    val sourcePort: Int,
    val destinationPort: Int,
)
