package com.mz.game.feature.assistant.onboarding

/**
 * 思考设置快照：总开关、力度 1–5、版本指引、最大模式。随每次请求下发给模型。
 */
data class ThinkingOptions(
    val enabled: Boolean = false,
    val effort: Int = 3,
    val guidance: Boolean = false,
    val maxMode: Boolean = false,
) {
    /**
     * 请求里的 reasoning_effort：最大模式为 high，否则按力度分档（4–5 高、3 中、1–2 低），
     * 与思考卡上的「高 / 中 / 低思考」摘要一致。
     */
    val reasoningEffort: String
        get() = when {
            maxMode -> "high"
            effort.coerceIn(1, 5) >= 4 -> "high"
            effort.coerceIn(1, 5) == 3 -> "medium"
            else -> "low"
        }
}
