/*
 * One immutable chat message that may mark a tool call, thinking entry, image previews or charge
 * figures.
 */
package com.mz.game.feature.assistant

/**
 * Only id, role and text lack defaults.
 */
data class ChatLine(
    val id: String,
    val role: String,
    val text: String,
    val tool: Boolean = false,
    /** 工具名。 */
    val toolName: String = "",
    /** 工具执行中为 true。 */
    val toolRunning: Boolean = false,
    /** 思考块。 */
    val thinking: Boolean = false,
    /** true：独立渲染。 */
    val standalone: Boolean = false,
    /** 图片预览。 */
    val previews: List<String> = emptyList(),
    val balanceAfter: Double? = null,
    val charged: Double? = null,
    val unlimited: Boolean = false,
)
