/*
 * Pairs input and output streams with a caller-supplied close action.
 */
package com.allalia.mobile.app

import java.io.InputStream
import java.io.OutputStream

internal data class StreamConnection(
    val input: InputStream,
    val output: OutputStream,
    val close: () -> Unit
)
