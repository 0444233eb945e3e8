package com.mz.game.feature.assistant

/** Markdown 渲染块：代码块或普通文本。 */
internal data class MarkdownBlock(val text: String, val code: Boolean)
