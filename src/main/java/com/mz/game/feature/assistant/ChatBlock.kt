/*
 * Immutable grouping of ChatLine entries plus streaming thinking and text buffers.
 */
package com.mz.game.feature.assistant

/**
 * Defaults: empty buffers, not live.
 */
internal data class ChatBlock(
    val id: String,
    val lines: List<ChatLine>,
    val turn: Boolean,
    /** 流式追加中的思考与正文内容。 */
    val liveThinking: String = "",
    val liveText: String = "",
    val live: Boolean = false,
    /** 独立渲染的块。 */
    val standalone: Boolean = false,
)
