package com.mz.game.feature.assistant.runtime

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mz.game.data.remote.dto.AiGraphBulkEdge
import com.mz.game.data.remote.dto.AiGraphBulkNode
import com.mz.game.data.remote.dto.AiSaveConversationRequest
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.media.MediaKind
import com.mz.game.feature.assistant.media.MediaLinks
import com.mz.game.feature.assistant.media.MediaPool
import com.mz.game.feature.assistant.media.PendingAttachment
import com.mz.game.feature.assistant.memory.MemoryGraphStore
import com.mz.game.feature.assistant.onboarding.ContextWindow
import com.mz.game.feature.assistant.onboarding.ThinkingOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs the assistant's tool-calling loop against the cloud model: streams events to the UI,
 * executes tool calls, compacts the context and persists the conversation.
 */
class AgentRuntime(
    internal val repository: AiRepository,
    internal val tools: AgentToolHost,
    internal val llm: CloudLlmClient = CloudLlmClient(),
) {
    /** Graph memory written when old turns are compacted. */
    internal val graph = MemoryGraphStore(repository)
    // Auto-title runs asynchronously so the UI never waits for the extra call.
    private val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Keep an in-flight turn's visible effects by marking its tool work closed but incomplete
     * and restoring the user's visible text.
     */
    internal suspend fun finishInterrupted(
        collector: FlowCollector<AgentEvent>,
        id: String?,
        messages: JsonArray,
        visible: String,
        characterId: String?,
    ) {
        sealPendingToolCalls(messages)
        // sealPendingToolCalls changes the live transcript. The user-text swap happens only on a
        // deep copy, so the composed message with media tags stays intact in messages.
        val saved = messages.deepCopy().also { it.replaceLastUserContent(visible) }
        collector.emit(AgentEvent.Interrupted(id, saved))
        // Without an id the interrupted transcript is only emitted, not saved.
        if (id == null) return
        runCatching { persist(id, saved, null, characterId) }
    }

    /**
     * Every assistant tool_call id with no matching tool message gets a placeholder result
     * appended at the end. This keeps each call paired with a result in the saved and resent
     * transcript.
     */
    private fun sealPendingToolCalls(messages: JsonArray) {
        val completed = buildSet {
            for (element in messages) {
                val message = element.asObjectOrNull() ?: continue
                if (message.stringOrNull("role") == "tool") {
                    message.stringOrNull("tool_call_id")?.let { add(it) }
                }
            }
        }
        val pending = buildList {
            for (element in messages) {
                val message = element.asObjectOrNull() ?: continue
                if (message.stringOrNull("role") != "assistant") continue
                for (tool in message.arrOrNull("tool_calls") ?: continue) {
                    val id = tool.asObjectOrNull()?.stringOrNull("id") ?: continue
                    if (id !in completed) add(id)
                }
            }
        }
        pending.forEach { id ->
            messages.add(JsonObject().apply {
                addProperty("role", "tool")
                addProperty("tool_call_id", id)
                addProperty("content", "（这一步没跑完，连接中断了）")
            })
        }
    }

    internal fun JsonArray.replaceLastUserContent(content: String) {
        // Scans from the end, so only the most recent user message is rewritten. With no user
        // message nothing changes.
        for (index in size() - 1 downTo 0) {
            val message = this[index].asObjectOrNull() ?: continue
            if (message.stringOrNull("role") == "user") {
                message.addProperty("content", content)
                return
            }
        }
    }

    private fun tokensOf(messages: JsonArray): Int =
        messages.sumOf { element -> element.asObjectOrNull()?.let { estimateMessageTokens(it) } ?: 0 }

    /**
     * Above 70% of [ContextPolicy.limitTokens], folds older turns into a summary (or into graph
     * memory when [ContextPolicy.autoGraph] is on), then drops the oldest non-system messages
     * until the transcript fits. The system prompt (index 0) is always kept.
     */
    internal suspend fun compact(
        collector: FlowCollector<AgentEvent>,
        messages: JsonArray,
        policy: ContextPolicy,
    ) {
        // Index of the first message kept verbatim: the last eight user/assistant turns.
        fun keepTail(messages: JsonArray): Int {
            var index = messages.size() - 1
            var seen = 0
            // Index 0 is never counted, so the system prompt is always kept. Tool messages between
            // turns are kept but do not count toward the eight. Example: if indices 12..19 of 20
            // messages are all user/assistant, the loop stops at 11 and 12 is returned.
            while (index >= 1 && seen < 8) {
                val role = messages[index].asObjectOrNull()?.stringOrNull("role")
                if (role == "user" || role == "assistant") seen += 1
                index -= 1
            }
            return (index + 1).coerceAtLeast(1)
        }

        val n = policy.limitTokens
        // Example: limitTokens 32000 folds once the estimate passes 22400. Transcripts of six or
        // fewer messages are never folded, whatever their size.
        if (tokensOf(messages) > (n * 0.7f).toInt() && messages.size() > 6) {
            val tail = keepTail(messages)
            if (tail > 1) {
                val dropped = buildString {
                    for (i in 1 until tail) {
                        val m = messages[i].asObjectOrNull()
                        val role = m?.stringOrNull("role").orEmpty()
                        val content = MediaLinks.displayText(m?.stringOrNull("content").orEmpty())
                        if (content.isNotBlank() && !content.startsWith("【图谱记忆】")) {
                            // Each dropped message contributes at most 600 characters. Blank
                            // content and the recalled graph block are skipped.
                            appendLine("[$role] ${content.take(600)}")
                        }
                    }
                }
                val summary = if (!policy.autoGraph) {
                    foldedSummary(dropped)
                } else {
                    collector.emit(AgentEvent.Notice("上下文满了，正在把旧对话整理进图谱记忆…"))
                    // The model distills the dropped span into graph nodes, and the summary
                    // points it at memory_graph_search.
                    val written = extractToGraph(dropped)
                    if (written > 0) {
                        "先前对话已整理成 $written 条图谱记忆。需要旧信息时用 memory_graph_search 查，不要凭空编。"
                    } else foldedSummary(dropped)
                }
                // The rebuilt order is the system prompt, then the summary, then the kept tail.
                // Refilling the same JsonArray, rather than replacing it, keeps the caller's
                // reference valid.
                val system = messages[0]
                val rebuilt = JsonArray().apply {
                    add(system); add(message("system", summary))
                    for (i in tail until messages.size()) add(messages[i])
                }
                while (messages.size() > 0) messages.remove(0)
                rebuilt.forEach { messages.add(it) }
            }
        }
        // Removes the oldest message that is not a system message, one per pass. The last message
        // is never a candidate. The loop stops at three messages, or when only system messages
        // remain before the last.
        while (messages.size() > 3 && tokensOf(messages) > n) {
            val victim = (1 until messages.size() - 1).firstOrNull { index ->
                messages[index].asObjectOrNull()?.stringOrNull("role") != "system"
            } ?: break
            messages.remove(victim)
        }
    }

    /**
     * Each dropped line becomes one short preview so the context can still point
     * back toward the prior discussion.
     */
    private fun foldedSummary(dropped: String): String = (
        "先前对话摘要：" +
            dropped.lineSequence()
                .filter { it.isNotBlank() }
                .map { it.take(80) }
                .joinToString("; ")
        ).take(1200)

    /**
     * Asks the model to distill the dropped turns into graph nodes and edges and writes them.
     * Returns the number of nodes written, or 0.
     */
    private suspend fun extractToGraph(dropped: String): Int {
        if (dropped.isBlank()) return 0
        val messages = JsonArray().apply {
            add(
                message(
                    "system",
                    "把下面这段对话里值得长期记住的信息抽成知识图谱，只输出 JSON，不要解释也不要代码块标记。\n" +
                        "格式：{\"nodes\":[{\"title\":\"简短标题\",\"content\":\"一句话事实\",\"kind\":\"fact|person|preference|task\"}]," +
                        "\"edges\":[{\"from\":\"节点标题\",\"to\":\"节点标题\",\"relation\":\"关系\"}]}\n" +
                        "只记稳定有用的：用户偏好、身份设定、长期目标、重要结论、已完成的事。\n" +
                        "不要记寒暄、临时状态、工具的原始输出。最多 8 个节点，没有值得记的就输出 {\"nodes\":[],\"edges\":[]}。",
                ),
            )
            // The dropped span sent for extraction is capped at 6000 characters.
            add(message("user", dropped.take(6000)))
        }
        val collected = StringBuilder()
        runCatching {
            // An empty tools array means the model can only answer in text. A failed stream is
            // swallowed, and any text received before the failure is still parsed.
            llm.streamChat(messages, tools = JsonArray(), thinking = ThinkingOptions())
                .collect(ExtractToGraphCollector(collected))
        }
        val response = ThinkMarkup.split(collected.toString()).visible
        // Keeps the span from the first '{' to the last '}', so prose or code fences around the
        // JSON are dropped. Example: "```json\n{\"nodes\":[]}\n```" becomes {"nodes":[]}.
        val json = response
            .substringAfter('{', missingDelimiterValue = "")
            .takeIf(String::isNotBlank)
            ?.let { "{$it" }
            ?.substringBeforeLast('}', missingDelimiterValue = "")
            ?.takeIf(String::isNotBlank)
            ?.plus("}")
            .orEmpty()
        if (json.isBlank()) return 0
        val root = runCatching { JsonParser.parseString(json).asObjectOrNull() }.getOrNull() ?: return 0
        val nodes = root.arrOrNull("nodes").orEmptyArray().mapNotNull { item ->
            val node = item.asObjectOrNull() ?: return@mapNotNull null
            val content = node.stringOrNull("content").orEmpty().trim()
            // Nodes without content are skipped. A blank title falls back to the first 20
            // characters of the content, and a blank kind becomes "fact".
            if (content.isBlank()) null
            else AiGraphBulkNode(
                title = node.stringOrNull("title").orEmpty().trim().ifBlank { content.take(20) },
                content = content,
                kind = node.stringOrNull("kind").orEmpty().ifBlank { "fact" },
            )
        }
        val edges = root.arrOrNull("edges").orEmptyArray().mapNotNull { item ->
            val edge = item.asObjectOrNull() ?: return@mapNotNull null
            val from = edge.stringOrNull("from").orEmpty().trim()
            val to = edge.stringOrNull("to").orEmpty().trim()
            // An edge needs both endpoints. A blank relation becomes "related".
            if (from.isBlank() || to.isBlank()) null
            else AiGraphBulkEdge(from, to, edge.stringOrNull("relation").orEmpty().ifBlank { "related" })
        }
        // Edges are written only together with at least one node.
        if (nodes.isEmpty()) return 0
        // A thrown error or a false result from writeBulk both give 0. The caller then falls back
        // to the folded text summary.
        return runCatching { graph.writeBulk(nodes, edges) }.getOrDefault(false).let { if (it) nodes.size else 0 }
    }

    /**
     * Off the critical path: for a fresh conversation, ask the model for a short summary of
     * this exchange and store `<titlePrefix>（<summary>）` as its title.
     */
    internal fun scheduleFirstTitle(
        fresh: Boolean,
        id: String?,
        titlePrefix: String,
        userText: String,
        replyText: String,
        characterId: String?,
    ) {
        // Only the first exchange of a conversation with a non-blank id is titled.
        if (!fresh || id.isNullOrBlank()) return
        bg.launch {
            // If summarizing fails or returns blank, the first 24 characters of the user text are
            // used instead.
            val gist = runCatching { summarize(userText, replyText) }.getOrNull().orEmpty()
                .ifBlank { userText.take(24) }
            runCatching { persist(id, null, composeTitle(titlePrefix, gist), characterId) }
        }
    }

    internal fun composeTitle(prefix: String, summary: String): String {
        val clean = summary.trim().ifBlank { "新对话" }
        val lead = prefix.trim()
        // Example: prefix "角色" with summary "聊天气" gives "角色（聊天气）". Without a prefix the summary is
        // used alone, up to 40 characters. persist then caps the title at 60 characters.
        return if (lead.isBlank()) clean.take(40) else "$lead（${clean.take(24)}）"
    }

    /**
     * True for the system messages that send builds afresh on every call (the prompt and the
     * recalled graph block); the summary that [compact] folded older turns into is not one of them.
     */
    internal fun isRebuiltSystem(message: JsonObject?): Boolean =
        message?.stringOrNull("role") == "system" && !message.stringOrNull("content").orEmpty().startsWith("先前对话")

    /** Saves compacted messages without rebuilt system turns; a null [stored] only updates the title. */
    internal suspend fun persist(id: String?, stored: JsonArray?, title: String?, characterId: String?) {
        if (id.isNullOrBlank()) return
        // Rebuilt system messages are not stored because send makes them on every call.
        val clean = stored?.let { saved ->
            JsonArray().also { result ->
                MediaLinks.compactForStore(saved).forEach { message ->
                    if (!isRebuiltSystem(message.asObjectOrNull())) result.add(message)
                }
            }
        }
        withContext(Dispatchers.IO) {
            repository.saveConversation(
                id,
                AiSaveConversationRequest(title = title?.take(60), characterId = characterId, messages = clean),
            )
        }
    }

    private suspend fun summarize(userText: String, replyText: String): String {
        val sample = buildString {
            append("用户：").append(userText.take(400)).appendLine()
            if (replyText.isNotBlank()) append("回答：").append(replyText.take(400)).appendLine()
        }.trim()
        val messages = JsonArray().apply {
            add(
                message(
                    "system",
                    "用不超过 10 个字概括这段对话在聊什么，直接输出标题本身，不要引号、句号或任何解释。",
                ),
            )
            add(message("user", sample))
        }
        val collected = StringBuilder()
        runCatching {
            llm.streamChat(messages, tools = JsonArray(), thinking = ThinkingOptions())
                .collect(SummarizeCollector(collected))
        }
        // Think markup, newlines, quotes and trailing punctuation are stripped. A blank result
        // falls back to the start of the user text.
        return ThinkMarkup.split(collected.toString()).visible
            .replace("\n", " ")
            .trim()
            .trim('"', '「', '」', '“', '”', '.', '。', '：', ':')
            .trim()
            .ifBlank { userText.take(24) }
    }

    internal fun message(role: String, content: String): JsonObject =
        JsonObject().apply {
            addProperty("role", role)
            addProperty("content", content)
        }

    /** Assistant turn echoed back to the model, with its reasoning and tool calls if any. */
    internal fun assistantMessage(content: String, reasoning: String, tools: List<LlmDelta.ToolCall>): JsonObject =
        JsonObject().apply {
            addProperty("role", "assistant")
            addProperty("content", content)
            // The key is omitted (never blank) when the model produced no reasoning.
            if (reasoning.isNotBlank()) addProperty("reasoning_content", reasoning)
            if (tools.isNotEmpty()) {
                add("tool_calls", JsonArray().apply {
                    for (call in tools) add(JsonObject().apply {
                        addProperty("id", call.id)
                        addProperty("type", "function")
                        add("function", JsonObject().apply {
                            addProperty("name", call.name)
                            addProperty("arguments", call.arguments)
                        })
                    })
                })
            }
        }

    internal fun composeUserMessage(
        userText: String,
        attachments: List<PendingAttachment>,
    ): String {
        // Each attachment is registered with MediaPool and becomes one tag line after the text.
        val tags = attachments.map { attachment ->
            val url = when (attachment.kind) {
                MediaKind.IMAGE -> MediaPool.addImage(attachment.file, attachment.displayName)
                MediaKind.AUDIO -> MediaPool.addAudio(attachment.file, attachment.displayName)
            }
            MediaLinks.tag(attachment.kind, url)
        }
        // Blank text with attachments gets a default instruction matching the media kinds. Blank
        // text with no attachments stays blank and is filtered out below.
        val intent = userText.ifBlank {
            val hasImage = attachments.any { it.kind == MediaKind.IMAGE }
            val hasAudio = attachments.any { it.kind == MediaKind.AUDIO }
            when {
                hasImage && hasAudio -> "请识别这些图片，并转写、理解音频内容。"
                hasImage -> "请识别这张图片并说明内容。"
                hasAudio -> "请解析这段音频并转写内容。"
                else -> userText
            }
        }
        return listOf(intent).plus(tags).filter(String::isNotBlank).joinToString("\n")
    }

    // Rough token estimate: text plus a fixed cost per image and audio tag.
    private fun estimateMessageTokens(obj: JsonObject): Int {
        val content = obj.stringOrNull("content") ?: ""
        // Example: a message with two image tags and one audio tag adds 2×800+300 = 1900 to the
        // text estimate.
        return ContextWindow.estimateTokens(MediaLinks.strip(content)) +
            MediaLinks.count(content, "image") * 800 + MediaLinks.count(content, "audio") * 300
    }

    companion object {
        private const val MAX_ROUNDS = 96
        /** Extra attempts for a failed stream that has not yet emitted any text. */
        private const val STREAM_RETRIES = 2

        fun systemPrompt(
            persona: String?,
            guidance: Boolean = false,
            serverPrompt: String? = null,
            replacePolicy: Boolean = false,
            packageSection: String = "",
        ): String {
            val soul = persona?.trim().orEmpty()
            // With replacePolicy only the persona, package section and the workflow rule are used.
            if (replacePolicy) {
                // This branch drops all built-in rules except the workflow rule, and joins its
                // blocks with blank lines.
                return listOf(
                    soul,
                    packageSection,
                    "用户要打开某应用就让某段对话里的角色回一句、或定时提醒、或帮他设置应用时，立刻用 create_workflow。" +
                        "打开应用必须填 app。默认绑当前这条对话，ask_ai=true（让角色自己回，不要固定台词），" +
                        "popup=true（小窗，不要语音全屏），speak=false（不要朗读）。不要让用户去工作流页填表。",
                )
                    .filter(String::isNotBlank)
                    .joinToString("\n\n")
            }
            // Server prompt, or the built-in default when it is blank, followed by the fixed tool rules.
            val appDefault = serverPrompt?.trim().orEmpty().ifBlank {
                "你是萌宅社区 App 内置助手。\n" +
                    "普通问答直接回答，不要为了用工具而用工具。\n" +
                    "不要把内部推理、自我辩论、工具选择过程写进对用户可见的回复；需要行动时直接调用工具。\n" +
                    "用户问游戏/软件/下载/热门/推荐时，必须先 search_software 或 browse_software；粗略描述也原样交给 search_software。只根据工具返回的库内条目回答，没有就说库里没有，禁止网页搜索或编造。详情再用 get_software_detail。\n" +
                    "这些软件库工具已经在本次请求的 tools 里，直接 function call。禁止说工具没启用，禁止让用户去「设置 / 扩展 / 插件」里开开关——App 没有这种入口。\n" +
                    "不要向用户要 API Key。简体中文，简洁可执行。"
            }
            // The persona comes last, after the fixed tool rules. Blank blocks, including guidance
            // when it is off, are dropped.
            return listOf(
                appDefault,
                packageSection,
                "萌宅软件库（search_software / browse_software / get_software_detail）始终可用，不是可选包，不要 use_package software。\n" +
                    "打开本机应用用 open_app 或 execute_intent。apt/python 等 Linux 命令要先在权限页安装终端环境（Ubuntu 用户空间），再 ubuntu_exec。am start 在普通权限下会转成应用内 Intent。\n" +
                    "用户要打开某应用就让某段对话里的角色回一句、或定时提醒、或帮他设置应用时，立刻用 create_workflow。" +
                    "打开应用必须填 app。默认绑当前这条对话，ask_ai=true（让角色自己回，不要固定台词），" +
                    "popup=true（小窗，不要语音全屏），speak=false（不要朗读）。不要让用户去工作流页填表。\n" +
                    "不要编造 App 里不存在的设置路径。不要把内部推理、自我辩论、工具选择过程写进对用户可见的回复；需要行动时直接调用工具。",
                if (guidance) "思考引导：先用一两句想清下一步，立刻调用工具；不要长篇自我辩论。" else "",
                soul,
            ).filter(String::isNotBlank).joinToString("\n")
        }
    }
}
