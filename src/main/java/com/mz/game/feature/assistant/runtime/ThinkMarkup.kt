/*
 * Splits model output into reasoning text and visible text: closed think or thinking blocks are
 * cut out first, then an unclosed opener takes the rest.
 */
package com.mz.game.feature.assistant.runtime

import kotlin.text.Regex

/**
 * 切开模型输出中的思考内容 <think>...</think>：
 * 思考部分与可见的台词分开返回。
 */
object ThinkMarkup {
    /**
     * Case-insensitive and dot-all; the lazy group stops at the first closer, whose name may
     * differ from the opener's.
     */
    private val closed = Regex("(?is)<think(?:ing)?>\\s*(.*?)\\s*</think(?:ing)?>")
    private val unclosed = Regex("(?is)<think(?:ing)?>\\s*(.*)\\z")

    fun split(text: String): SplitThink {
        if (text.isEmpty()) return SplitThink("", "")
        val thought = StringBuilder()
        var rest = closed.replace(text) { m ->
            m.groupValues[1].trim().takeIf { it.isNotBlank() }?.let {
                if (thought.isNotEmpty()) thought.append('\n')
                thought.append(it)
            }
            ""
        }
        // 打开但从未关闭：剩余部分视为思考内容而非台词。
        unclosed.find(rest)?.let { m ->
            m.groupValues[1].trim().takeIf { it.isNotBlank() }?.let {
                if (thought.isNotEmpty()) thought.append('\n')
                thought.append(it)
            }
            // Removing the match, opener included, leaves only text before the unclosed tag
            // visible.
            rest = rest.removeRange(m.range)
        }
        return SplitThink(thought.toString().trim(), rest.trim())
    }
}
