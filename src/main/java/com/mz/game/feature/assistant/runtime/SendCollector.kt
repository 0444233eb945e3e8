/*
 * Routes one streamed LlmDelta sequence for a send into caller-owned state and an AgentEvent flow.
 * Text and reasoning chunks are appended to their own builders and echoed as delta events. Tool
 * calls are only queued in pendingTools, with no event. Usage, balance and queue deltas become
 * events and are not stored.
 */
package com.mz.game.feature.assistant.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class SendCollector(
    private val text: StringBuilder,
    private val flow: FlowCollector<AgentEvent>,
    private val reasoning: StringBuilder,
    private val pendingTools: MutableList<LlmDelta.ToolCall>,
) : FlowCollector<LlmDelta> {
    override suspend fun emit(value: LlmDelta) {
        when (value) {
            is LlmDelta.Text -> {
                // Each text chunk is both kept for the full reply and streamed live, appended
                // first and emitted second.
                text.append(value.text)
                flow.emit(AgentEvent.AssistantDelta(value.text))
            }
            is LlmDelta.Reasoning -> {
                // Reasoning goes to its own builder, so it never mixes with the answer text.
                reasoning.append(value.text)
                flow.emit(AgentEvent.ReasoningDelta(value.text))
            }
            is LlmDelta.ToolCall -> pendingTools.add(value)
            is LlmDelta.Usage -> flow.emit(
                AgentEvent.TokenUsage(value.promptTokens, value.completionTokens, value.totalTokens),
            )
            is LlmDelta.Balance -> flow.emit(
                AgentEvent.Balance(
                    balance = value.balance,
                    charged = value.charged,
                    unlimited = value.unlimited,
                ),
            )
            is LlmDelta.Queue -> flow.emit(
                AgentEvent.Queue(pos = value.pos, waitMs = value.waitMs),
            )
        }
    }
}
