/*
 * Splits a string into an ordered list of plain-text runs and emoji clusters. split walks the
 * string one code point at a time and asks consumeEmoji whether a cluster starts at the current
 * index. consumeEmoji returns the cluster's end index, or the start index itself when no cluster
 * starts there. The isX helpers classify single code points for consumeEmoji. Joining the part
 * values gives back the input, and an empty input yields an empty list.
 */
package com.mz.game.feature.hot.emoji

object TwemojiParser {
    fun split(text: String): List<TwemojiPart> {
        if (text.isEmpty()) return emptyList()
        val parts = mutableListOf<TwemojiPart>()
        var index = 0
        while (index < text.length) {
            val emojiEnd = consumeEmoji(text, index)
            if (emojiEnd > index) {
                parts.add(TwemojiPart.Emoji(text.substring(index, emojiEnd)))
                index = emojiEnd
                continue
            }

            // The text run always takes at least one code point and grows until the next index
            // where a cluster begins, so two Text parts are never adjacent; for example, "hi👍🏽!"
            // gives Text("hi"), Emoji("👍🏽"), Text("!").
            var textEnd = index + Character.charCount(text.codePointAt(index))
            while (textEnd < text.length && consumeEmoji(text, textEnd) == textEnd) {
                textEnd += Character.charCount(text.codePointAt(textEnd))
            }
            parts.add(TwemojiPart.Text(text.substring(index, textEnd)))
            index = textEnd
        }
        return parts
    }

    /**
     * Returns an exclusive end index, where start means no emoji; every step advances by
     * Character.charCount, so a surrogate pair is never split.
     */
    private fun consumeEmoji(text: String, start: Int): Int {
        if (start >= text.length) return start
        val first = text.codePointAt(start)
        if (!isEmojiStarter(first)) return start

        var index = start + Character.charCount(first)
        if (first == '#'.code || first == '*'.code || first in '0'.code..'9'.code) {
            // Keycap sequences only count as emoji when the combining keycap follows
            index = skipOptional(text, index, 0xFE0F)
            if (index < text.length && text.codePointAt(index) == 0x20E3) {
                return index + Character.charCount(0x20E3)
            }
            // A bare digit, '#' or '*' returns start, so split keeps it in a text run; "42" stays
            // a single Text part.
            return start
        }

        // Regional indicators pair greedily: two form one flag, a lone one is a cluster by itself,
        // and a run of three gives one pair followed by a single.
        if (isRegionalIndicator(first)) {
            if (index < text.length && isRegionalIndicator(text.codePointAt(index))) {
                index += Character.charCount(text.codePointAt(index))
            }
            return index
        }

        // Absorb variation selectors, skin tone modifiers and ZWJ-joined emoji
        while (index < text.length) {
            val next = text.codePointAt(index)
            when {
                next == 0xFE0F || next == 0xFE0E || isEmojiModifier(next) -> {
                    index += Character.charCount(next)
                }
                // After a ZWJ only one starter is taken, and later modifiers or ZWJs are picked up
                // on the next pass; if no starter follows, the loop stops with the ZWJ already
                // inside the cluster.
                next == 0x200D -> {
                    index += Character.charCount(next)
                    if (index < text.length && isEmojiStarter(text.codePointAt(index))) {
                        index += Character.charCount(text.codePointAt(index))
                    } else {
                        break
                    }
                }
                else -> break
            }
        }
        return index
    }

    private fun skipOptional(text: String, index: Int, codePoint: Int): Int {
        return if (index < text.length && text.codePointAt(index) == codePoint) {
            index + Character.charCount(codePoint)
        } else {
            index
        }
    }

    /**
     * This decides only whether a code point may open a cluster; digits, '#' and '*' are included
     * so keycaps can begin, and consumeEmoji drops them when no keycap follows.
     */
    private fun isEmojiStarter(codePoint: Int): Boolean {
        return codePoint == '#'.code ||
            codePoint == '*'.code ||
            codePoint in '0'.code..'9'.code ||
            isRegionalIndicator(codePoint) ||
            isInRange(codePoint, 0x1F300, 0x1FAFF) ||
            isInRange(codePoint, 0x2600, 0x27BF) ||
            isInRange(codePoint, 0x2300, 0x23FF) ||
            codePoint in setOf(
                0x21A9, 0x21AA, 0x231A, 0x231B, 0x25AA, 0x25AB,
                0x2622, 0x2623, 0x262E, 0x262F, 0x265F, 0x2660,
                0x00A9, 0x00AE, 0x203C, 0x2049, 0x2122, 0x2139,
                0x2328, 0x23CF, 0x24C2, 0x25B6, 0x25C0,
                0x2611, 0x2620, 0x2626, 0x262A, 0x2640, 0x2642,
                0x2648, 0x2649, 0x264A, 0x264B, 0x264C, 0x264D,
                0x264E, 0x264F, 0x2650, 0x2651, 0x2652, 0x2653,
                0x2663, 0x2665, 0x2666, 0x2668, 0x267B, 0x267E, 0x267F,
                0x2692, 0x2693, 0x2694, 0x2695, 0x2696, 0x2697,
                0x2699, 0x269B, 0x269C, 0x26A0, 0x26A1, 0x26A7,
                0x26AA, 0x26AB, 0x26B0, 0x26B1, 0x26BD, 0x26BE,
                0x26C4, 0x26C5, 0x26C8, 0x26CE, 0x26CF, 0x26D1,
                0x26D3, 0x26D4, 0x26E9, 0x26EA,
                0x26F0, 0x26F1, 0x26F2, 0x26F3, 0x26F4, 0x26F5,
                0x26F7, 0x26F8, 0x26F9, 0x26FA, 0x26FD,
                0x2702, 0x2705, 0x2708, 0x2709, 0x270A, 0x270B,
                0x270C, 0x270D, 0x270F, 0x2712, 0x2714, 0x2716,
                0x271D, 0x2721, 0x2728, 0x2733, 0x2734, 0x2744,
                0x2747, 0x274C, 0x274E, 0x2753, 0x2754, 0x2755,
                0x2757, 0x2763, 0x2764, 0x2795, 0x2796, 0x2797,
                0x27A1, 0x27B0, 0x27BF, 0x2934, 0x2935,
                0x2B05, 0x2B06, 0x2B07, 0x2B1B, 0x2B1C, 0x2B50, 0x2B55,
                0x3030, 0x303D, 0x3297, 0x3299,
                0x2194, 0x2195, 0x2196, 0x2197, 0x2198, 0x2199,
                0x25FB, 0x25FC, 0x25FD, 0x25FE,
                0x2638, 0x2639, 0x263A,
            )
    }

    /**
     * These five code points also fall inside the 0x1F300..0x1FAFF starter range, so a lone
     * modifier still forms its own cluster.
     */
    private fun isEmojiModifier(codePoint: Int): Boolean {
        return isInRange(codePoint, 0x1F3FB, 0x1F3FF)
    }

    /**
     * Covers the 26 regional indicator letters, which combine in pairs as flags.
     */
    private fun isRegionalIndicator(codePoint: Int): Boolean {
        return isInRange(codePoint, 0x1F1E6, 0x1F1FF)
    }

    private fun isInRange(codePoint: Int, start: Int, end: Int): Boolean {
        return codePoint in start..end
    }
}
