package com.mz.game.feature.assistant.onboarding

/**
 * 对话区里思考与工具调用的折叠方式；[value] 是存进设置的值。
 */
enum class ToolCollapseMode(val value: String, val label: String) {
    /** 思考与工具都收进过程区。 */
    ALL("all", "全部折叠"),
    /** 只折叠工具调用，思考照常显示。 */
    TOOLS("tools", "只折叠工具"),
    /** 全部展开显示。 */
    NONE("none", "不折叠");

    companion object {
        /** 未知或空值按 [ALL]。 */
        fun fromValue(value: String?): ToolCollapseMode = entries.firstOrNull { it.value == value } ?: ALL
    }
}
