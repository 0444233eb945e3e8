/*
 * Builds emoji image addresses. It writes each code point in lowercase hex, joins them with
 * hyphens and puts the result under a fixed base path.
 */
package com.mz.game.feature.hot.emoji

object TwemojiUrls {
    private const val CDN_BASE = "https://cdn.jsdelivr.net/gh/twitter/twemoji@14.0.2/assets/72x72"

    fun pngUrl(emoji: String): String {
        return "$CDN_BASE/${toCodepoint(emoji)}.png"
    }

    /**
     * Hex is not zero-padded, and selectors stay in the name; for example, 👍🏽 gives "1f44d-1f3fd".
     */
    fun toCodepoint(emoji: String): String {
        return buildList {
            var index = 0
            while (index < emoji.length) {
                val codePoint = emoji.codePointAt(index)
                add(codePoint.toString(16))
                index += Character.charCount(codePoint)
            }
        }.joinToString("-")
    }
}
