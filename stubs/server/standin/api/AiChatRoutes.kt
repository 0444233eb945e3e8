// Stand-in for the app backend's OpenAI-compatible chat stream, POST /api/ai/v1/chat/completions.
// The model is not rebuilt: the answer is computed from the request. After tool results it reports
// them; when the last user message names one of the request's tools and carries a JSON object, it
// calls that tool with that object; otherwise it repeats the last user message. Answers stream as
// server-sent events with the mz_queue (callers already in flight) and mz_usage (charge and balance)
// frames, and usage when stream_options.include_usage asks for it. Each call is charged from the
// caller's AI credit by its size; a spent balance answers 402.
package com.mz.game.standin.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mz.game.standin.AiUsage
import com.mz.game.standin.ApiError
import com.mz.game.standin.Response
import com.mz.game.standin.Router
import com.mz.game.standin.obj
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/** Chat streams being written right now (the queue position of a new one). */
private val inFlight = AtomicInteger(0)

/** Text of a message's content: a string, or the text parts of a multimodal array. */
private fun contentText(message: JsonObject?): String {
    val content = message?.get("content") ?: return ""
    if (content.isJsonPrimitive) return content.asString
    if (!content.isJsonArray) return ""
    return content.asJsonArray.mapNotNull { part ->
        part.takeIf { it.isJsonObject }?.asJsonObject?.takeIf { it.get("type")?.asString == "text" }?.get("text")?.asString
    }.joinToString("\n")
}

/** The JSON object written in [text] (first '{' to last '}'), or null. */
private fun jsonObjectIn(text: String): JsonObject? {
    val start = text.indexOf('{')
    val end = text.lastIndexOf('}')
    if (start < 0 || end <= start) return null
    return runCatching { JsonParser.parseString(text.substring(start, end + 1)).asJsonObject }.getOrNull()
}

/** A rough token count: one per CJK character, one per four other characters. */
private fun tokens(text: String): Int {
    var cjk = 0
    var other = 0
    text.forEach { if (it.code > 0x2E80) cjk++ else other++ }
    return cjk + (other + 3) / 4
}

private class Reply(val text: String, val toolName: String? = null, val toolArgs: String? = null)

/** The stand-in model's answer to [messages] with [tools] on offer. */
private fun answer(messages: List<JsonObject>, tools: Set<String>): Reply {
    val last = messages.lastOrNull() ?: return Reply("")
    if (last.get("role")?.asString == "tool") {
        // The trailing tool results, each named by the assistant call it answers.
        val calls = HashMap<String, String>()
        messages.forEach { m ->
            m.getAsJsonArray("tool_calls")?.forEach { c ->
                val o = c.asJsonObject
                calls[o.get("id")?.asString.orEmpty()] = o.getAsJsonObject("function")?.get("name")?.asString.orEmpty()
            }
        }
        val results = messages.takeLastWhile { it.get("role")?.asString == "tool" }
        return Reply(results.joinToString("\n") { r ->
            val name = calls[r.get("tool_call_id")?.asString.orEmpty()].orEmpty().ifBlank { "工具" }
            "$name 的结果：" + contentText(r)
        })
    }
    val text = contentText(messages.lastOrNull { it.get("role")?.asString == "user" })
    val tool = tools.sortedByDescending { it.length }.firstOrNull { text.contains(it) }
    val args = jsonObjectIn(text)
    if (tool != null && args != null) return Reply("", tool, args.toString())
    return Reply(text)
}

private fun chunk(delta: Map<String, Any?>, finish: String?) = obj(
    "id" to "chatcmpl-standin", "object" to "chat.completion.chunk",
    "choices" to listOf(obj("index" to 0, "delta" to delta, "finish_reason" to finish)),
)

fun Router.aiChatRoutes() {
    post("/api/ai/v1/chat/completions") {
        val user = me
        val wallet = db.aiWallet(user)
        if (wallet.balance <= 0.0) {
            throw ApiError(402, "AI 积分已用完", "credit_exhausted", mapOf("credit" to obj("balance" to wallet.balance)))
        }
        val messages = (body.get("messages")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray())
            .mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
        val tools = (body.get("tools")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()).mapNotNull {
            it.asJsonObject.getAsJsonObject("function")?.get("name")?.asString
        }.toSet()
        val includeUsage = body.getAsJsonObject("stream_options")?.get("include_usage")?.asBoolean == true
        val reply = answer(messages, tools)

        val promptTokens = messages.sumOf { tokens(contentText(it)) + 4 }
        val completionTokens = tokens(reply.text) + tokens(reply.toolArgs.orEmpty()) + 1
        val cost = (promptTokens + 2.0 * completionTokens) / 10_000.0
        val charged = minOf(cost, wallet.balance)
        wallet.spent += charged
        db.aiUsage += AiUsage(user.id, db.config.ai.model, promptTokens, completionTokens, charged, now)
        val balance = wallet.balance
        val position = inFlight.incrementAndGet()

        Response(200, contentType = "text/event-stream", headers = mapOf("Cache-Control" to "no-cache"), stream = { out ->
            fun send(frame: Any) {
                out.write(("data: " + Response.gson.toJson(frame) + "\n\n").toByteArray(Charsets.UTF_8))
                out.flush()
            }
            try {
                if (position > 1) send(obj("mz_queue" to obj("pos" to position, "waitMs" to 0)))
                if (reply.toolName != null) {
                    val call = obj(
                        "index" to 0, "id" to "call_" + UUID.randomUUID().toString().take(8), "type" to "function",
                        "function" to obj("name" to reply.toolName, "arguments" to reply.toolArgs),
                    )
                    send(chunk(obj("role" to "assistant", "tool_calls" to listOf(call)), null))
                } else {
                    reply.text.chunked(6).forEach { piece ->
                        send(chunk(obj("role" to "assistant", "content" to piece), null))
                        Thread.sleep(5)
                    }
                }
                // The app stops reading at finish_reason, so billing and usage go first.
                send(obj("mz_usage" to obj(
                    "balance" to balance, "charged" to charged, "cost" to cost, "peak" to false,
                    "estimated" to true, "unlimited" to false,
                )))
                if (includeUsage) {
                    send(obj("choices" to emptyList<Any>(), "usage" to obj(
                        "prompt_tokens" to promptTokens, "completion_tokens" to completionTokens,
                        "total_tokens" to promptTokens + completionTokens,
                    )))
                }
                send(chunk(obj(), if (reply.toolName != null) "tool_calls" else "stop"))
                out.write("data: [DONE]\n\n".toByteArray())
                out.flush()
            } finally {
                inFlight.decrementAndGet()
            }
        })
    }
}
