/*
 * Runs one assistant turn as a Flow of AgentEvent. It builds the message list from a fresh system
 * prompt, optional graph recall, cleaned history and the composed user message, then loops over
 * model rounds. Each round streams into local buffers through SendCollector and then either
 * finishes the turn or runs the requested tools, appends their results and emits a checkpoint. A
 * missing conversation id is created before the first model call, so interruption, progress and
 * persistence always have one. Every snapshot that leaves the flow first passes through
 * replaceLastUserContent with the composed text, not the context-prefixed one.
 */
package com.mz.game.feature.assistant.runtime

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mz.game.feature.assistant.context.ScreenContext
import com.mz.game.feature.assistant.media.MediaLinks
import com.mz.game.feature.assistant.media.PendingAttachment
import com.mz.game.feature.assistant.onboarding.ThinkingOptions
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun AgentRuntime.sendFlow(
    persona: String,
    thinking: ThinkingOptions,
    serverPrompt: String,
    replacePolicy: Boolean,
    contextPolicy: ContextPolicy,
    userText: String,
    history: JsonArray,
    attachments: List<PendingAttachment>,
    contextBlock: String,
    conversationId: String?,
    multimodal: Boolean,
    characterId: String,
    titlePrefix: String,
): Flow<AgentEvent> = flow {
    val systemText = AgentRuntime.systemPrompt(
        persona,
        thinking.guidance,
        serverPrompt,
        replacePolicy,
        tools.packagePromptSection(),
    )
    val messages = JsonArray().apply {
        if (systemText.isNotBlank()) add(message("system", systemText))
        // Recall is added only when the policy isn't replaced, auto-graph is on and there is user
        // text; a throwing recall becomes an empty string and adds nothing.
        if (!replacePolicy && contextPolicy.autoGraph && userText.isNotBlank()) {
            runCatching { graph.recallBlock(userText) }.getOrDefault("").takeIf { it.isNotBlank() }?.let { add(message("system", it)) }
        }
        for (item in history) {
            val incoming = item.asObjectOrNull() ?: continue
            // Stored system messages are dropped because a fresh system prompt is built above on
            // every send; a folded summary of older turns stays.
            if (isRebuiltSystem(incoming)) continue
            // User turns are deep-copied before injected screen context is stripped, so the
            // caller's history is left unchanged; other roles are added as the same element.
            if (incoming.stringOrNull("role") == "user") {
                incoming.deepCopy().also { copy ->
                    copy.addProperty("content", ScreenContext.stripInjected(incoming.stringOrNull("content").orEmpty()))
                }.let { add(it) }
            } else add(item)
        }
    }
    val userComposed = composeUserMessage(userText, attachments)
    // The context block goes only into what the model sees; snapshots swap the content back to
    // userComposed.
    messages.add(message("user", if (contextBlock.isBlank()) userComposed else "$contextBlock\n\n$userComposed"))
    compact(this, messages, contextPolicy)
    // Falls back to the raw userText when the display text is blank.
    emit(AgentEvent.UserCommitted(MediaLinks.displayText(userComposed).ifBlank { userText }))
    val isFirstReply = conversationId.isNullOrBlank()
    // A blank id counts as missing; creation runs on Dispatchers.IO with a snapshot that already
    // holds the new user message.
    val id = conversationId?.takeIf { it.isNotBlank() } ?: run {
        val snapshot = messages.deepCopy().also { it.replaceLastUserContent(userComposed) }
        withContext(Dispatchers.IO) {
            created(titlePrefix, userText, characterId, snapshot)
        }.id
    }.also { emit(AgentEvent.ConversationReady(it)) }
    var step = 0
    // At most 96 model rounds per turn.
    while (step++ < 96) {
        compact(this, messages, contextPolicy)
        val toolSchema = tools.toolSchema(replacePolicy)
        val text = StringBuilder()
        val thoughts = StringBuilder()
        val calls = mutableListOf<LlmDelta.ToolCall>()
        var streamAttempts = 0
        while (true) {
            try {
                // SendCollector buffers text, reasoning and tool calls and forwards the stream's
                // text, reasoning, usage, balance and queue frames as events.
                llm.streamChat(MediaLinks.expandMessages(messages, multimodal), toolSchema, thinking, replacePolicy, if (replacePolicy) 1.0 else null, characterId)
                    .collect(SendCollector(text, this, thoughts, calls))
                break
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (busy: AssistantBusyException) {
                // Busy and credit errors are never retried; the turn is closed as interrupted and
                // the error propagates.
                finishInterrupted(this, id, messages, userComposed, characterId)
                throw busy
            } catch (insufficient: CreditExhaustedException) {
                finishInterrupted(this, id, messages, userComposed, characterId)
                throw insufficient
            } catch (t: Throwable) {
                // Keep whatever already arrived; only a stream that produced nothing is retried (twice).
                if (calls.isNotEmpty() || text.isNotBlank() || thoughts.isNotBlank()) break
                // streamAttempts starts at 0, so the first two empty failures retry (counter 1,
                // then 2) and the third rethrows, giving three stream attempts in all.
                if (streamAttempts >= 2) {
                    finishInterrupted(this, id, messages, userComposed, characterId)
                    throw t
                }
                streamAttempts++
                text.setLength(0)
                thoughts.setLength(0)
                emit(AgentEvent.ResetStream)
                emit(AgentEvent.Notice("连接中断，正在重试这一步（$streamAttempts/2）…"))
                delay(1200)
            }
        }
        // With no tool calls the turn ends; an assistant message is stored only if it produced
        // text or reasoning.
        if (calls.isEmpty()) {
            if (text.isNotBlank() || thoughts.isNotBlank()) messages.add(assistantMessage(text.toString(), thoughts.toString(), emptyList()))
            val persisted = messages.deepCopy().also { copy -> copy.replaceLastUserContent(userComposed) }
            emit(AgentEvent.Completed(id, persisted))
            // Completed is emitted and the flow yields before persisting.
            yield()
            persist(id, persisted, null, characterId)
            scheduleFirstTitle(isFirstReply, id, titlePrefix, userText, text.toString(), characterId)
            return@flow
        }
        // Tool calls without an id get a generated one so results can be matched.
        val normalized = calls.map { call -> if (call.id.isBlank()) call.copy(id = "call_${UUID.randomUUID()}") else call }
        normalized.forEach { call ->
            emit(AgentEvent.ToolStarted(call.id, call.name, call.arguments))
        }
        // The assistant message carrying the calls goes in before any result, so each tool message
        // follows the call it answers.
        messages.add(assistantMessage(text.toString(), thoughts.toString(), normalized))
        for (call in normalized) {
            // Tools run one at a time in the order the model listed them.
            val result = tools.execute(call.name, call.arguments)
            emit(AgentEvent.ToolFinished(call.id, call.name, result))
            // A 15000-character result from a ui_ tool keeps its first 4000 characters; other
            // tools keep up to 12000.
            val cap = if (call.name.startsWith("ui_")) 4000 else 12000
            messages.add(JsonObject().apply {
                addProperty("role", "tool")
                addProperty("tool_call_id", call.id)
                addProperty("content", result.take(cap))
            })
        }
        val checkpoint = messages.deepCopy().also { copy -> copy.replaceLastUserContent(userComposed) }
        // Checkpoints are only emitted here; persisting happens when the turn ends.
        emit(AgentEvent.Progress(id, checkpoint))
    }
    emit(AgentEvent.Notice("这一轮连续执行了 96 步就先停下了。回复「继续」我接着做。"))
    val persisted = messages.deepCopy().also { copy -> copy.replaceLastUserContent(userComposed) }
    emit(AgentEvent.Completed(id, persisted))
    yield()
    persist(id, persisted, null, characterId)
    // Passes an empty reply text because this path is reached only after a tool round.
    scheduleFirstTitle(isFirstReply, id, titlePrefix, userText, "", characterId)
}
