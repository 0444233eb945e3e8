/*
 * Sealed set of events a model response can produce: visible and reasoning text, tool calls, token
 * counts, queue position and balance figures, so consumers can match them exhaustively with when.
 */
package com.mz.game.feature.assistant.runtime

sealed class LlmDelta {
    data class Text(val text: String) : LlmDelta()

    /** Thinking-model reasoning text. */
    data class Reasoning(val text: String) : LlmDelta()
    data class ToolCall(val id: String, val name: String, val arguments: String) : LlmDelta()
    data class Usage(val promptTokens: Int, val completionTokens: Int, val totalTokens: Int) : LlmDelta()
    data class Queue(val pos: Int, val waitMs: Int) : LlmDelta()
    data class Balance(
        val balance: Double,
        val charged: Double,
        val cost: Double,
        val peak: Boolean,
        val estimated: Boolean,
        val unlimited: Boolean,
    ) : LlmDelta()
}
