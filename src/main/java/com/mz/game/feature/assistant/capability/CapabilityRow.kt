package com.mz.game.feature.assistant.capability

/**
 * 能力清单的一行：名称、是否可用、说明文字。
 */
data class CapabilityRow(
    val label: String,
    val ok: Boolean,
    val detail: String,
)
