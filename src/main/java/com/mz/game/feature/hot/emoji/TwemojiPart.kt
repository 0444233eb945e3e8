/*
 * One segment from TwemojiParser.split: either a plain text run or an emoji cluster.
 */
package com.mz.game.feature.hot.emoji

sealed class TwemojiPart {
    data class Text(val value: String) : TwemojiPart()
    data class Emoji(val value: String) : TwemojiPart()
}
