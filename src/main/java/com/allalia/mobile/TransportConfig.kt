package com.allalia.mobile

/**
 * The code's transport section. Built only by the parser.
 */
data class TransportConfig(
    val camouflage: CamouflageConfig,
)
