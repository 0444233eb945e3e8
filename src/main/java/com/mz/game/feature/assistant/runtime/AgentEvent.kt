/*
 * Defines a closed set of events, each a small immutable value, that an assistant run can emit;
 * because the class is sealed, a when over AgentEvent can handle every case without an else
 * branch.
 */
package com.mz.game.feature.assistant.runtime

import com.google.gson.JsonArray

sealed class AgentEvent {
    data class ConversationReady(val id: String) : AgentEvent()
    data class UserCommitted(val text: String) : AgentEvent()
    data class Progress(val id: String?, val messages: JsonArray) : AgentEvent()
    data class AssistantDelta(val text: String) : AgentEvent()
    data class ReasoningDelta(val text: String) : AgentEvent()
    /** Discard the partially streamed assistant reply. */
    data object ResetStream : AgentEvent()
    /**
     * callId appears in both ToolStarted and ToolFinished, so a finish can be matched to its
     * start.
     */
    data class ToolStarted(val callId: String, val name: String, val arguments: String) : AgentEvent()
    data class ToolFinished(val callId: String, val name: String, val result: String) : AgentEvent()
    data class Balance(val balance: Double, val charged: Double, val unlimited: Boolean) : AgentEvent()
    data class TokenUsage(val promptTokens: Int, val completionTokens: Int, val totalTokens: Int) : AgentEvent()
    data class Queue(val pos: Int, val waitMs: Int) : AgentEvent()
    data class Completed(val id: String, val messages: JsonArray) : AgentEvent()
    /**
     * Like Progress, Interrupted may carry a null id, while Completed always requires one.
     */
    data class Interrupted(val id: String?, val messages: JsonArray) : AgentEvent()
    data class Notice(val text: String) : AgentEvent()
}
