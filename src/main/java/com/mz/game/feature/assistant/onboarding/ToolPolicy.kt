package com.mz.game.feature.assistant.onboarding

/** 一类工具的调用策略：直接允许、每次询问、禁止。 */
enum class ToolPolicy(val label: String) {
    ALLOW("允许"),
    ASK("询问"),
    DENY("禁止"),
}
