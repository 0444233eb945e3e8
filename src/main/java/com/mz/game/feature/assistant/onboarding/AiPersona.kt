/*
 * Holds five free-text profile answers and turns them into a system-prompt block once every answer
 * is present.
 */
package com.mz.game.feature.assistant.onboarding

/** 用户资料 */
data class AiPersona(
    val gender: String = "",
    val occupation: String = "",
    val birthDate: String = "",
    val identity: String = "",
    val aiStyle: String = "",
) {
    /**
     * Blank counts as missing, so a whitespace-only answer keeps this false.
     */
    val isFilled: Boolean
        get() = gender.isNotBlank() && occupation.isNotBlank() &&
                birthDate.isNotBlank() && identity.isNotBlank() && aiStyle.isNotBlank()

    /**
     * Returns an empty string unless all five fields are non-blank, so a partial profile adds
     * nothing to the prompt instead of a half-filled list.
     */
    fun asPrompt(): String = if (!isFilled) "" else buildString {
        appendLine("用户资料：")
        appendLine("- 性别：$gender")
        appendLine("- 职业：$occupation")
        appendLine("- 出生日期：$birthDate")
        appendLine("- 身份认同：$identity")
        appendLine("- 期望的 AI 风格：$aiStyle")
        // Uses append rather than appendLine, so the block ends without a trailing newline.
        append("请按上述风格与用户交流，不要主动提起这些设定表单。")
    }
}
