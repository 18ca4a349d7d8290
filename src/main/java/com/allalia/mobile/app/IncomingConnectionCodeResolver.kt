package com.allalia.mobile.app

import android.content.Intent

internal object IncomingConnectionCodeResolver {
    private const val ALLALIA_SCHEME_PREFIX = "allalia://"
    private val ALLALIA_CODE_REGEX = Regex("allalia://\\S+", RegexOption.IGNORE_CASE)

    fun resolve(intent: Intent?): IncomingConnectionCode? {
        if (intent == null) {
            return null
        }

        // When an intent matches as a deep link, the shared-text path is never tried.
        return resolveDeepLink(intent) ?: resolveSharedText(intent)
    }

    private fun resolveDeepLink(intent: Intent): IncomingConnectionCode? {
        if (intent.action != Intent.ACTION_VIEW) {
            return null
        }

        val normalizedCode = extractConnectionCode(intent.dataString) ?: return null

        return IncomingConnectionCode(normalizedCode, "deep-link")
    }

    private fun resolveSharedText(intent: Intent): IncomingConnectionCode? {
        if (intent.action != Intent.ACTION_SEND || intent.type != "text/plain") {
            return null
        }

        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        val normalizedCode = extractConnectionCode(sharedText) ?: return null

        return IncomingConnectionCode(normalizedCode, "shared-text")
    }

    fun extractConnectionCode(value: String?): String? {
        val trimmed = value?.trim() ?: return null
        if (trimmed.isEmpty()) {
            return null
        }

        if (trimmed.startsWith(ALLALIA_SCHEME_PREFIX, ignoreCase = true)) {
            return trimmed.substringBeforeWhitespaceOrLineBreak()
        }

        return ALLALIA_CODE_REGEX.find(trimmed)?.value?.substringBeforeWhitespaceOrLineBreak()
    }

    private fun String.substringBeforeWhitespaceOrLineBreak(): String =
        takeWhile { !it.isWhitespace() }
}
