/*
 * Applies each runtime event of one send turn to the session's Compose state. Deltas grow the
 * streamed and reasoning text, tool events add and then update tool lines, and balance events
 * update credit. Completed, Progress and Interrupted replace history with the runtime's messages.
 * Completed also flushes streamed text into lines, stamps the cost, ends sending, hands the last
 * reply to speech and sendAndAwait waiters, and refreshes status. The collector is called from the
 * session's send coroutine, which runs on the main dispatcher.
 */
package com.mz.game.feature.assistant

import com.mz.game.feature.assistant.runtime.AgentEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

internal class ChatEventCollector(
    private val session: AssistantChatSession,
    private val firstTurn: Boolean,
) : FlowCollector<AgentEvent> {
    override suspend fun emit(event: AgentEvent) {
        when (event) {
            is AgentEvent.ConversationReady ->
                session.conversationId = event.id
            is AgentEvent.AssistantDelta -> {
                // Clears the queue hint because output has started.
                session.queueHint = ""
                session.streaming += event.text
            }
            is AgentEvent.ReasoningDelta -> {
                session.queueHint = ""
                session.thinking += event.text
            }
            is AgentEvent.Queue -> {
                session.queueHint = when {
                    // Position 1 means next in line; for example, position 3 shows 2 people ahead.
                    event.pos <= 1 -> "排队中，马上到你"
                    else -> "排队中，前面还有 ${event.pos - 1} 人"
                }
            }
            is AgentEvent.ToolStarted -> {
                // Text streamed before a tool call is folded into the thinking line so it is not
                // shown as the answer.
                session.flushThought(hideVisible = true)
                // The call id in the line id lets ToolFinished find this line. A blank call id
                // gets a random id, which only the name-based fallback can match.
                val lineId = "tool-${event.callId.ifBlank { AssistantChatSession.newLineId("t") }}"
                session.lines.add(
                    ChatLine(
                        id = lineId,
                        role = "tool",
                        text = event.arguments.take(800),
                        tool = true,
                        toolName = event.name,
                        toolRunning = true,
                    ),
                )
            }
            is AgentEvent.ToolFinished -> {
                val lineId = "tool-${event.callId}"
                // Fall back to the latest running call of the same tool when the id is unknown
                val idx = session.lines.indexOfFirst { it.id == lineId }
                    .takeIf { it >= 0 }
                    ?: session.lines.indexOfLast { it.tool && it.toolName == event.name && it.toolRunning }
                val preview = event.result.take(1200)
                // With no matching line, the result is still shown as a standalone finished tool
                // line.
                if (idx >= 0) {
                    session.lines[idx] = session.lines[idx].copy(
                        toolRunning = false,
                        text = preview,
                    )
                } else {
                    session.lines.add(
                        ChatLine(
                            id = "tool-${event.callId.ifBlank { AssistantChatSession.newLineId("r") }}",
                            role = "tool",
                            text = preview,
                            tool = true,
                            toolName = event.name,
                        ),
                    )
                }
            }
            is AgentEvent.Balance -> {
                session.creditUnlimited = event.unlimited
                // Unlimited credit leaves balance and exhausted flag untouched; for example, a
                // limited balance of 0 sets exhausted.
                if (!event.unlimited) {
                    session.creditBalance = event.balance
                    session.creditExhausted = event.balance <= 0
                }
                // Charges accumulate over the turn for stampTurnCost.
                session.turnCharged += event.charged
            }
            is AgentEvent.Completed -> {
                session.conversationId = event.id
                session.history = event.messages.deepCopy()
                session.flushThought(hideVisible = false)
                session.stampTurnCost()
                session.sending = false
                // Suspends once after clearing sending, so other main-thread work can run before
                // the reply is read.
                yield()
                // The reply is the last plain assistant line, which flushThought has just added;
                // it is empty if the turn had no visible text.
                val replyText = session.lines.lastOrNull { it.role == "assistant" && !it.tool && !it.thinking }
                    ?.text
                    .orEmpty()
                session.lastReply = replyText
                session.maybeSpeak(replyText)
                session.completeWaiters(replyText)
                session.refreshStatus()
                // Only a turn that started without a conversation id reloads the list, so the new
                // conversation shows up.
                if (firstTurn) session.reloadConversationsNow()
            }
            is AgentEvent.Progress -> {
                // Updates history mid-turn without touching lines.
                event.id?.let { session.conversationId = it }
                session.history = event.messages.deepCopy()
            }
            is AgentEvent.Interrupted -> {
                event.id?.let { session.conversationId = it }
                session.history = event.messages.deepCopy()
                session.flushThought(hideVisible = false)
                // Unlike Completed, this stamps no cost, completes no waiters and does not refresh
                // status.
                session.sending = false
            }
            is AgentEvent.Notice -> {
                session.flushThought(hideVisible = false)
                session.lines.add(ChatLine(AssistantChatSession.newLineId("n"), "assistant", event.text))
            }
            AgentEvent.ResetStream -> {
                // Reasoning is dropped only if no visible text has streamed yet.
                if (session.streaming.isBlank()) session.thinking = ""
            }
            is AgentEvent.TokenUsage,
            is AgentEvent.UserCommitted -> Unit
        }
    }
}
