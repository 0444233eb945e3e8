/*
 * Streams chat completions from a cloud OpenAI-compatible endpoint over server-sent events and
 * turns the parsed frames into LlmDelta values emitted through a Flow. streamChat is the public
 * entry point. It wraps collectStream in a retry loop and uses a shared sink to track whether any
 * text, reasoning or tool-call delta has reached the collector; once one has, errors end the flow
 * or propagate instead of replaying the request. collectStream builds the JSON body and runs one
 * blocking OkHttp call tied to the coroutine's job. It then parses lines until [DONE], a finish
 * reason, a stream error or the end of input, buffering tool-call fragments per index until
 * emitToolCalls flushes them. httpFailure maps HTTP errors to busy, credit-exhausted or plain
 * IllegalStateException, and those types choose the retry branch in streamChat.
 */
package com.mz.game.feature.assistant.runtime

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mz.game.data.remote.ApiHostStore
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.feature.assistant.onboarding.ThinkingOptions
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 云端模型客户端 —— 向 OpenAI 兼容端点 `POST /api/ai/v1/chat/completions` 发起流式请求，
 * 把 SSE `data:` 帧解析成 [LlmDelta]。
 *
 * 除标准 choices/delta 外，还识别嵌在 `data:` 里的扩展帧：
 *  - 队列帧 `{ "mz_queue": { "pos": N, "waitMs": M } }` → [LlmDelta.Queue]
 *  - 计费帧 `{ "mz_usage": { balance, charged, cost, peak, estimated, unlimited } }` → [LlmDelta.Balance]
 *  - 用量帧 `{ "usage": { prompt_tokens, completion_tokens, total_tokens } }` → [LlmDelta.Usage]
 *  - 错误帧 `{ "error": ... }`：code 为 busy / inflight 时抛 [AssistantBusyException]
 *
 * 返回 [Flow]<[LlmDelta]> 以便 ViewModel 边收边刷 UI；取消收集即取消底层请求。
 */
class CloudLlmClient {

    /** 基于共享 OkHttpClient；流式请求拉长读/写超时。 */
    private val client: OkHttpClient by lazy {
        // newBuilder copies the shared configuration without changing the shared client; this copy
        // gets its own pool of up to 8 idle connections kept for 5 minutes, and it turns off
        // OkHttp's connection-failure retry, so failures reach streamChat's own retry logic.
        RetrofitClient.sharedOkHttpClient.newBuilder()
            // 流式请求不挂日志拦截器。
            .apply {
                // This edits only this builder's application interceptor list; the network
                // interceptor list is not touched, so a logging interceptor registered there would
                // remain.
                interceptors().removeAll { it is HttpLoggingInterceptor }
            }
            .retryOnConnectionFailure(false)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(3, TimeUnit.MINUTES)
            .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
            // SSE 固定走 HTTP/1.1。
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()
    }

    /**
     * 发起流式补全，以 [Flow] 逐条发出 delta。
     *
     * @param messages OpenAI 格式的 messages 数组（role/content/tool_calls/tool_call_id）
     * @param tools    OpenAI tools 数组；空则不下发
     * @param thinking thinkingEnabled / effort / maxMode
     * @param replaceSystemPrompt true 时请求带上 replaceSystemPrompt 字段
     * @param temperature 采样温度；null 不新增字段
     * @param characterId 角色 id；非空白时随请求下发
     */
    fun streamChat(
        messages: JsonArray,
        tools: JsonArray,
        thinking: ThinkingOptions = ThinkingOptions(),
        replaceSystemPrompt: Boolean = false,
        temperature: Double? = null,
        characterId: String? = null,
    ): Flow<LlmDelta> = flow {
        /**
         * 下游一旦收到过 [LlmDelta.Text] / [LlmDelta.Reasoning] / [LlmDelta.ToolCall]，
         * 出错时就不再重放请求：忙碌错误直接上抛，其余错误按流结束处理。
         */
        var emittedSomething = false
        // Every delta passes through here; only Text, Reasoning and ToolCall set the flag, so a
        // busy error after only Queue, Balance or Usage deltas is still retried.
        val sink: suspend (LlmDelta) -> Unit = { delta ->
            if (delta is LlmDelta.Text || delta is LlmDelta.Reasoning || delta is LlmDelta.ToolCall) {
                emittedSomething = true
            }
            emit(delta)
        }
        // 服务端忙时按 400ms 递增退避，最多重试 5 次；仅在未收到内容前生效。
        var attempt = 0
        // The loop ends only by setting succeeded, by return@flow or by a throw.
        var succeeded = false
        while (!succeeded) {
            // Catch order matters: httpFailure returns AssistantBusyException as an
            // IllegalStateException, so the busy clause must come first or busy errors would take
            // the fallback path.
            try {
                collectStream(
                    messages = messages,
                    tools = tools,
                    includeUsage = false,
                    thinking = thinking,
                    replaceSystemPrompt = replaceSystemPrompt,
                    temperature = temperature,
                    characterId = characterId,
                    emit = sink,
                )
                succeeded = true
            } catch (ex: AssistantBusyException) {
                // Backoff example: attempts 1 to 5 wait 400, 800, 1200, 1600 and 2000 ms; the
                // sixth busy failure rethrows, so there are at most six calls and 6000 ms of
                // waiting.
                if (emittedSomething || attempt >= 5) throw ex
                attempt++
                delay(attempt * 400L)
            } catch (ex: IllegalStateException) {
                // 额度耗尽属终态，不重试。
                if (ex is CreditExhaustedException) throw ex
                // 已经给下游吐出过内容：不再重放，直接结束。
                if (emittedSomething) {
                    // Returning ends the flow normally, so the collector sees completion rather
                    // than the error.
                    return@flow
                }
                // The match is on any message containing "tool", "400" or "422"; httpFailure
                // appends the status code, so every 400 or 422 response gets a tools-free retry.
                // This fallback runs inside the catch block, so anything it throws, busy errors
                // included, leaves streamChat directly.
                if (tools.size() > 0 && looksLikeToolUnsupported(ex)) {
                    // 去掉 tools 按纯聊天再请求一次。
                    collectStream(
                        messages = messages,
                        tools = JsonArray(),
                        includeUsage = false,
                        thinking = thinking,
                        replaceSystemPrompt = replaceSystemPrompt,
                        temperature = temperature,
                        characterId = characterId,
                        emit = sink,
                    )
                } else if (looksLikeStreamOptionsUnsupported(ex)) {
                    collectStream(
                        messages = messages,
                        tools = tools,
                        includeUsage = false,
                        thinking = thinking,
                        replaceSystemPrompt = replaceSystemPrompt,
                        temperature = temperature,
                        characterId = characterId,
                        emit = sink,
                    )
                } else {
                    // Errors matching neither heuristic, such as a non-busy 500 or an empty body,
                    // reach the collector.
                    throw ex
                }
                // Reaching here means the fallback request finished, so the loop stops.
                succeeded = true
            } catch (ex: IOException) {
                // 连接断开：未收到内容时稍等后重试一次，再失败则转成可读的提示。
                if (emittedSomething) return@flow
                // There is one reconnect with no counter; a busy or IllegalStateException from it
                // passes through unchanged, and only a second IOException is rewrapped.
                delay(800L)
                try {
                    collectStream(
                        messages = messages,
                        tools = tools,
                        includeUsage = false,
                        thinking = thinking,
                        replaceSystemPrompt = replaceSystemPrompt,
                        temperature = temperature,
                        characterId = characterId,
                        emit = sink,
                    )
                } catch (e: IOException) {
                    // The cause is kept, so the original network error stays reachable from the
                    // readable message.
                    throw IllegalStateException(streamBrokenMessage(e), e)
                }
                succeeded = true
            }
        }
    }.flowOn(Dispatchers.IO)

    /** 实际执行一次流式请求并解析，整个解析循环跑在 IO 线程上（flow 外包 flowOn）。 */
    @OptIn(InternalCoroutinesApi::class)
    private suspend fun collectStream(
        messages: JsonArray,
        tools: JsonArray,
        includeUsage: Boolean,
        thinking: ThinkingOptions,
        replaceSystemPrompt: Boolean,
        temperature: Double?,
        characterId: String?,
        emit: suspend (LlmDelta) -> Unit,
    ) {
        // Body fields are added in a fixed set; optional ones are omitted rather than sent as
        // null.
        val body = JsonObject().apply {
            add("messages", messages)
            addProperty("stream", true)
            // 需要时让上游附带 usage 帧。
            if (includeUsage) {
                add(
                    "stream_options",
                    JsonObject().apply { addProperty("include_usage", true) },
                )
            }
            // The tools-free fallback passes an empty array, so neither tools nor tool_choice is
            // sent then.
            if (tools.size() > 0) {
                add("tools", tools)
                addProperty("tool_choice", "auto")
            }
            // 思考模式参数。
            addProperty("thinking_enabled", thinking.enabled)
            // The thinking fields are always sent, even when thinking is disabled.
            addProperty("reasoning_effort", thinking.reasoningEffort)
            addProperty("thinking_max", thinking.maxMode)
            if (replaceSystemPrompt) addProperty("replaceSystemPrompt", true)
            if (temperature != null) addProperty("temperature", temperature)
            // Null, empty and whitespace-only ids are all left out.
            if (!characterId.isNullOrBlank()) addProperty("characterId", characterId)
        }
        // The URL is recomputed on each call, so a host change applies to the next request,
        // including retries.
        val request = Request.Builder()
            .url(chatCompletionsUrl())
            .post(body.toString().toRequestBody(JSON))
            .header("Accept", "text/event-stream")
            .build()

        // This call blocks. It is acceptable only because the flow runs on Dispatchers.IO. A
        // cancelled collector cancels the call at once, which also ends a read that waits on a
        // silent server.
        val call = client.newCall(request)
        // Under flowOn this is the producer coroutine's job; onCancelling = true fires the handler
        // as soon as cancellation starts, and it also runs on normal completion, when cancelling a
        // finished call has nothing left to stop.
        currentCoroutineContext().job.invokeOnCompletion(onCancelling = true) { call.cancel() }
        // A cancel during execute or later reads surfaces as an IOException from OkHttp.
        val response = call.execute()

        response.use { resp ->
            if (!resp.isSuccessful) {
                // The body is read in full and then cut to 400 characters; if the cut breaks the
                // JSON, httpFailure falls back to its generic message.
                val errBody = resp.body?.string().orEmpty()
                throw httpFailure(resp.code, errBody.take(400))
            }
            // error() throws IllegalStateException; its message matches neither fallback
            // heuristic, so streamChat rethrows it.
            val source = resp.body?.source() ?: error("空响应")

            // tool_calls 按 index 增量累积：同一个 index 的 id / name / arguments 会分多帧到来。
            val toolCalls = linkedMapOf<Int, ToolCallBuffer>()
            // 是否已收到正文/思考/工具调用；之后的断连与流内错误按流结束处理。
            var sawAnyContent = false

            // Reading stops at end of input, [DONE], a stream error after content or any finish
            // reason.
            try {
                while (true) {
                    // exhausted() blocks until more bytes arrive or the stream ends.
                    val line = if (source.exhausted()) null else source.readUtf8Line()
                    if (line == null) break
                    // Event names, comment lines and blank separators are skipped; each data line
                    // is parsed on its own, so multi-line data events are not joined.
                    if (!line.startsWith("data:")) continue
                    val payload = line.removePrefix("data:").trim()
                    if (payload.isEmpty()) continue
                    if (payload == "[DONE]") break

                    // 解析失败的帧直接跳过。
                    val chunk = runCatching {
                        // Payloads that are not JSON objects or fail to parse yield null and are
                        // skipped.
                        RetrofitClient.gson.fromJson(payload, JsonObject::class.java)
                    }.getOrNull() ?: continue

                    // 流内错误事件：尚未收到内容时上抛，否则结束本次流。
                    val streamError = chunk.get("error")
                    // An explicit JSON null error is ignored.
                    if (streamError != null && !streamError.isJsonNull) {
                        if (!sawAnyContent) {
                            val err = streamError.asObjectOrNull()
                            val code = err?.stringOrNull("code").orEmpty()
                            // The message comes from error.message if present, else from a
                            // string-valued error, else a default.
                            val msg = err?.stringOrNull("message") ?: streamError.stringOrNull() ?: "模型错误"
                            // Busy codes become AssistantBusyException so streamChat backs off and
                            // retries; nothing has been shown to the user yet.
                            if (code == "busy" || code == "inflight") throw AssistantBusyException(msg)
                            throw IllegalStateException(msg)
                        }
                        // After content, an error only stops reading; buffered tool calls are
                        // still flushed below.
                        break
                    }

                    // 排队帧：{ mz_queue: { pos, waitMs } }。
                    val queue = chunk.objOrNull("mz_queue")
                    if (queue != null) {
                        // Missing pos or waitMs default to 0; queue frames do not count as
                        // content.
                        emit(LlmDelta.Queue(pos = queue.intOrNull("pos") ?: 0, waitMs = queue.intOrNull("waitMs") ?: 0))
                        continue
                    }
                    // 计费帧：{ mz_usage: { balance, charged, cost, peak, estimated, unlimited } }。
                    val billing = chunk.objOrNull("mz_usage")
                    if (billing != null) {
                        emit(
                            LlmDelta.Balance(
                                balance = billing.doubleOrNull("balance") ?: 0.0,
                                charged = billing.doubleOrNull("charged") ?: 0.0,
                                cost = billing.doubleOrNull("cost") ?: 0.0,
                                peak = billing.boolOrNull("peak") == true,
                                estimated = billing.boolOrNull("estimated") == true,
                                unlimited = billing.boolOrNull("unlimited") == true,
                            )
                        )
                        // A frame carrying mz_usage is not checked for usage or choices.
                        continue
                    }
                    // 用量帧；同一帧可能还带 choices，继续往下解析。
                    chunk.objOrNull("usage")?.let { usage ->
                        emit(
                            LlmDelta.Usage(
                                promptTokens = usage.intOrNull("prompt_tokens") ?: 0,
                                completionTokens = usage.intOrNull("completion_tokens") ?: 0,
                                totalTokens = usage.intOrNull("total_tokens") ?: 0,
                            )
                        )
                    }

                    // Usage-only frames end here after their Usage delta.
                    val choices = chunk.arrOrNull("choices") ?: continue
                    if (choices.size() == 0) continue
                    // Only the first choice is read.
                    val choice = choices[0].asObjectOrNull() ?: continue

                    choice.objOrNull("delta")?.let { delta ->
                        extractReasoning(delta)?.let {
                            // Within one delta, reasoning is emitted before text.
                            sawAnyContent = true
                            emit(LlmDelta.Reasoning(it))
                        }
                        delta.stringOrNull("content")?.takeIf { it.isNotEmpty() }?.let {
                            sawAnyContent = true
                            emit(LlmDelta.Text(it))
                        }
                        delta.arrOrNull("tool_calls")?.let { calls ->
                            sawAnyContent = true
                            calls.forEach { el ->
                                val tc = el.asObjectOrNull() ?: return@forEach
                                // A missing index defaults to 0, so unindexed fragments merge into
                                // one buffer.
                                val index = tc.intOrNull("index") ?: 0
                                val buffer = toolCalls.getOrPut(index) { ToolCallBuffer() }
                                // id and name are overwritten only by non-blank values, so later
                                // fragments with empty strings keep them; arguments append every
                                // fragment, e.g. "{\"q\":" then "\"x\"}" give {"q":"x"}.
                                tc.stringOrNull("id")?.takeIf { it.isNotBlank() }?.let { buffer.id = it }
                                tc.objOrNull("function")?.let { fn ->
                                    fn.stringOrNull("name")?.takeIf { it.isNotBlank() }?.let { buffer.name = it }
                                    fn.stringOrNull("arguments")?.let { buffer.arguments.append(it) }
                                }
                            }
                        }
                    }
                    // The literal string "null" counts as no finish reason.
                    val finishReason = choice.stringOrNull("finish_reason")?.takeIf { it.isNotBlank() && it != "null" }
                    if (finishReason != null) {
                        // For example, finish_reason "stop" with buffered calls still dispatches
                        // them.
                        if (finishReason == "tool_calls" || toolCalls.isNotEmpty()) {
                            // 有结束原因即派发已累积的工具调用。
                            emitToolCalls(toolCalls, emit)
                        }
                        // Any finish reason ends reading, even if later frames follow.
                        break
                    }
                }
            } catch (e: IOException) {
                // 已收到内容后断连按流结束处理，否则交给 streamChat 重试。
                if (!sawAnyContent) throw e
            }

            // 流结束时派发仍未派发的工具调用。
            if (toolCalls.isNotEmpty()) {
                // emitToolCalls clears the map, so calls dispatched at the finish reason are not
                // sent twice; this flushes what remains after [DONE], end of input, a stream error
                // or a swallowed disconnect.
                emitToolCalls(toolCalls, emit)
            }
        }
    }

    /**
     * Holds one tool call's fragments; id and name stay empty until a non-blank fragment arrives.
     */
    private class ToolCallBuffer {
        var id: String = ""
        var name: String = ""
        val arguments = StringBuilder()
    }

    private suspend fun emitToolCalls(
        toolCalls: LinkedHashMap<Int, ToolCallBuffer>,
        emit: suspend (LlmDelta) -> Unit,
    ) {
        // LinkedHashMap yields buffers in the order their index first appeared, not in numeric
        // order; buffers without a name are dropped, and id may be an empty string.
        toolCalls.values.forEach { tc ->
            if (tc.name.isNotBlank()) {
                emit(LlmDelta.ToolCall(id = tc.id, name = tc.name, arguments = tc.arguments.toString()))
            }
        }
        // Clearing makes a second call emit nothing.
        toolCalls.clear()
    }

    /** 从各家非标准命名里抠出思考文本；无则 null（保持静默，不影响正文流）。 */
    private fun extractReasoning(delta: JsonObject): String? {
        // Precedence: reasoning_content, then a string reasoning field, then the nested object
        // form.
        delta.stringOrNull("reasoning_content")?.takeIf { it.isNotEmpty() }?.let { return it }
        delta.stringOrNull("reasoning")?.takeIf { it.isNotEmpty() }?.let { return it }
        // The nested form is checked only when neither flat field gave non-empty text.
        val nested = delta.objOrNull("reasoning") ?: return null
        val text = nested.stringOrNull("content")
            ?: nested.stringOrNull("text")
            ?: nested.stringOrNull("reasoning")
        return text?.takeIf { it.isNotEmpty() }
    }

    private fun httpFailure(code: Int, errBodyPreview: String): IllegalStateException {
        // 402 走额度耗尽分支。
        if (code == 402) {
            // 402 is handled before any other parsing.
            return creditExhausted(errBodyPreview)
        }
        // The input may be the truncated preview, so parsing can fail and leave obj null.
        val obj = runCatching { RetrofitClient.gson.fromJson(errBodyPreview, JsonObject::class.java) }.getOrNull()
        val msg = obj?.stringOrNull("error")?.takeIf { it.isNotBlank() }
            ?: "模型请求失败 ($code)"
        val businessCode = obj?.stringOrNull("code").orEmpty()
        // 409 / 429 或业务码 busy / inflight 视为服务端忙，交给 streamChat 退避重试。
        if (businessCode == "busy" || businessCode == "inflight" || code == 409 || code == 429) {
            // The return type is IllegalStateException, so streamChat's catch order decides the
            // busy handling.
            return AssistantBusyException(msg)
        }
        // For example, {"error":"bad"} with status 500 becomes "bad (500)"; this suffix is what
        // lets looksLikeToolUnsupported match 400 and 422.
        return IllegalStateException("$msg ($code)")
    }

    /**
     * 402 响应体 `{ "error": "...", "credit": { "balance": N } }` 转成 [CreditExhaustedException]；
     * 缺失字段时用默认文案与 0 余额。
     */
    private fun creditExhausted(errBodyPreview: String): CreditExhaustedException {
        val obj = runCatching { RetrofitClient.gson.fromJson(errBodyPreview, JsonObject::class.java) }.getOrNull()
        val msg = obj?.stringOrNull("error")?.takeIf { it.isNotBlank() } ?: "AI 额度已用完"
        // Balance is read from the nested credit object and defaults to 0.0.
        val balance = obj?.objOrNull("credit")?.doubleOrNull("balance") ?: 0.0
        return CreditExhaustedException(msg, balance)
    }

    /** 连接断开的提示文案，附带最多 120 字的异常信息摘要。 */
    private fun streamBrokenMessage(cause: Throwable): String {
        // A null message gives an empty tail.
        val tail = cause.message.orEmpty().take(120)
        return "连接被中断，请重新发送（$tail）"
    }

    private fun looksLikeToolUnsupported(ex: IllegalStateException): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val m = ex.message.orEmpty().lowercase(Locale.ROOT)
        return m.contains("tool") || m.contains("400") || m.contains("422")
    }

    /** 错误信息提到 stream_options / include_usage 时视为流选项不被支持。 */
    private fun looksLikeStreamOptionsUnsupported(ex: IllegalStateException): Boolean {
        val m = ex.message.orEmpty().lowercase(Locale.ROOT)
        return m.contains("stream_options") || m.contains("include_usage")
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** 云端 OpenAI 兼容补全端点：按当前 API host 选择基础地址。 */
        fun chatCompletionsUrl(): String {
            // Two specific hosts map to a fixed AI base URL; any other host uses RetrofitClient's
            // current base URL.
            val host = ApiHostStore.currentHost()
            val base = if (host.equals("cn-api.service.example", ignoreCase = true) ||
                host.equals("cn-ai.service.example", ignoreCase = true)
            ) {
                "https://cn-ai.service.example/"
            } else {
                RetrofitClient.currentBaseUrl()
            }
            // Trimming makes bases with and without a trailing slash give exactly one slash, e.g.
            // "x/" becomes "x/api/ai/v1/chat/completions".
            return base.trimEnd('/') + "/api/ai/v1/chat/completions"
        }

    }
}
