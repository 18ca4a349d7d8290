package com.allalia.mobile.app

import io.nekohasekai.libbox.StringIterator

/**
 * Hands a Kotlin list to libbox as its string iterator.
 */
class ListStringIterator(values: List<String>) : StringIterator {
    private val iterator = values.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): String = iterator.next()
}
