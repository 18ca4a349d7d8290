/*
 * Private immutable record of one TCP segment: ports, sequence and acknowledgment numbers, control
 * flags and payload bytes.
 */
package com.allalia.mobile.app

private data class TcpSegment(
    val sourcePort: Int,
    val destinationPort: Int,
    val sequenceNumber: Long,
    val acknowledgmentNumber: Long,
    val isSyn: Boolean,
    val isAck: Boolean,
    val isFin: Boolean,
    val isRst: Boolean,
    val payload: ByteArray,
)
