/*
 * Token usage at one moment, with fill progress derived from the current window over the max
 * window.
 */
package com.mz.game.feature.assistant.onboarding

data class ContextSnapshot(
    val currentWindow: Int,
    val maxWindow: Int,
    val inputTokens: Int,
    val outputTokens: Int,
) {
    /**
     * A non-positive maxWindow gives 0 instead of dividing by zero, and an overfull window is
     * clamped, e.g. 1500 of 1000 gives 1.
     */
    val progress: Float
        get() = if (maxWindow <= 0) 0f else (currentWindow.toFloat() / maxWindow).coerceIn(0f, 1f)
}
