/*
 * Draws a string as Compose Text, replacing each emoji segment with an inline image sized to the
 * font. TwemojiParser.split yields Text and Emoji parts, and with no Emoji a plain Text is drawn.
 * Otherwise one loop builds the annotated string with an id per emoji. A second, remembered loop
 * maps the same ids to AsyncImage content whose source comes from TwemojiAssets.imageModel. Both
 * loops walk the parts in the same order, so the ids pair up.
 */
package com.mz.game.feature.hot.emoji

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * 文本中若含 emoji，用 Twemoji 彩色 inline 图替换；无 emoji 则等同普通 [Text]。
 */
@Composable
fun HotEmojiText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontSize: TextUnit = style.fontSize,
) {
    // An explicit lineHeight overrides the style's own line height; the fontSize argument is never
    // applied to the text itself and only sizes the emoji.
    val effectiveStyle =
        if (lineHeight != TextUnit.Unspecified) {
            style.copy(lineHeight = lineHeight)
        } else {
            style
        }
    // Keyed on text, so splitting reruns only when the string changes.
    val parts = remember(text) { TwemojiParser.split(text) }
    val hasEmoji = parts.any { it is TwemojiPart.Emoji }
    // Without emoji the plain-string Text is used, so fontSize and the line-height padding below
    // have no effect.
    if (!hasEmoji) {
        Text(
            text = text,
            modifier = modifier,
            style = effectiveStyle,
            color = color,
            maxLines = maxLines,
            overflow = overflow,
        )
        return
    }
    val density = LocalDensity.current
    val context = LocalContext.current
    // emoji 尺寸：优先用 fontSize 参数，未指定时取文本样式字号
    val emojiSp =
        when {
            fontSize != TextUnit.Unspecified -> fontSize
            else -> effectiveStyle.fontSize
        }
    // The size is converted to pixels here and back to dp for the image; for example, 16.sp at
    // density 2 and font scale 1 gives 32 px, then 16 dp.
    val emojiPx = with(density) { emojiSp.toPx() }
    val emojiPlaceholder =
        Placeholder(
            width = emojiSp,
            height = emojiSp,
            placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
        )
    val annotated =
        buildAnnotatedString {
            var idx = 0
            for (part in parts) {
                when (part) {
                    is TwemojiPart.Text -> append(part.value)
                    is TwemojiPart.Emoji -> {
                        // Ids must match the keys built in the inline map below, so the counter
                        // advances only on emoji parts.
                        val id = "twemoji_$idx"
                        // Each emoji becomes one object replacement character as alternate text,
                        // which the placeholder then covers.
                        appendInlineContent(id, "\uFFFC")
                        idx++
                    }
                }
            }
        }
    val inline =
        remember(parts, emojiSp) {
            var idx = 0
            val map = mutableMapOf<String, InlineTextContent>()
            for (part in parts) {
                if (part is TwemojiPart.Emoji) {
                    val id = "twemoji_$idx"
                    map[id] =
                        InlineTextContent(emojiPlaceholder) {
                            AsyncImage(
                                model =
                                    ImageRequest.Builder(context)
                                        .data(TwemojiAssets.imageModel(context, part.value))
                                        .crossfade(true)
                                        .build(),
                                contentDescription = part.value,
                                modifier = Modifier.size(with(density) { emojiPx.toDp() }),
                            )
                        }
                    idx++
                }
            }
            map
        }
    // 未指定行高时按 emoji 字号的 1.35 倍给出行高，避免 inline 图被裁切
    val effectiveWithEmoji =
        if (effectiveStyle.lineHeight == TextUnit.Unspecified) {
            // For example, 16.sp gives a line height of 21.6.sp.
            effectiveStyle.copy(
                lineHeight = emojiSp * 1.35f,
            )
        } else {
            effectiveStyle
        }
    Text(
        text = annotated,
        modifier = modifier,
        overflow = overflow,
        maxLines = maxLines,
        inlineContent = inline,
        style = effectiveWithEmoji,
        color = color,
    )
}
