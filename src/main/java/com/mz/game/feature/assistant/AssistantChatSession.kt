/*
 * Holds one process-wide assistant chat session. Its Compose state (transcript lines, streamed and
 * reasoning text, credit, characters, conversations) lives as long as the application. Send and
 * reload work runs on a supervisor scope on the main dispatcher, so it keeps going after a screen
 * is left. A send builds the system prompt from the bound or mentioned character, turns
 * attachments into text notes, and streams runtime events into ChatEventCollector, which writes
 * back into this session's fields. Mode switches, opening a conversation and clearing all go
 * through clearTranscript, bindCharacter, seedGreetingIfFresh and refreshPromptPreview, so
 * history, lines and the prompt preview stay in step. Tool permission prompts suspend the runtime
 * until answerToolAsk, or a clear or cancel, resolves them.
 */
package com.mz.game.feature.assistant

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiConversationDto
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiPromptTagDto
import com.mz.game.data.remote.dto.AiSaveConversationRequest
import com.mz.game.data.remote.dto.AiStatusDto
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.context.ScreenContext
import com.mz.game.feature.assistant.floating.FloatingChatService
import com.mz.game.feature.assistant.media.ImageUnderstand
import com.mz.game.feature.assistant.media.MediaKind
import com.mz.game.feature.assistant.media.MediaLinks
import com.mz.game.feature.assistant.media.PendingAttachment
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ContextSnapshot
import com.mz.game.feature.assistant.onboarding.ContextWindow
import com.mz.game.feature.assistant.runtime.AgentRuntime
import com.mz.game.feature.assistant.runtime.AgentToolHost
import com.mz.game.feature.assistant.runtime.ContextPolicy
import com.mz.game.feature.assistant.runtime.CreditExhaustedException
import com.mz.game.feature.assistant.runtime.ThinkMarkup
import com.mz.game.feature.assistant.runtime.asObjectOrNull
import com.mz.game.feature.assistant.runtime.sendFlow
import com.mz.game.feature.assistant.runtime.stringOrNull
import com.mz.game.feature.assistant.voice.AssistantTts
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 进程级助手会话单例：对话、流式、已选角色/会话等 Compose 状态放在 Application 范围；
 * 发送/拉取工作绑在 [scope]（不绑定 Composable），离开页面也继续。
 */
class AssistantChatSession private constructor(app: Context) {

    /**
     * Handle of the in-flight send coroutine. A new send, clearTranscript and cancelSend each
     * cancel it, so an older turn stops writing into the transcript.
     */
    private var sendJob: Job? = null

    /** 本轮已扣积分累计（每次发送时清零）。 */
    internal var turnCharged = 0.0

    /**
     * Keeps the application context rather than the caller's, since this object lives for the
     * whole process.
     */
    private val appContext = app.applicationContext

    private val onboarding = AiOnboardingStore(appContext)
    val repository = AiRepository()

    val tools = AgentToolHost(appContext, repository)

    private val runtime = AgentRuntime(repository, tools)

    // 进程级作用域：不随 Composable 销毁而取消，发送/拉取跨页面存活。
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Rendered transcript. It also holds event, tool and thinking lines that are not in history,
     * so it does not mirror what the model receives.
     */
    val lines = mutableStateListOf<ChatLine>()
    val attachments = mutableStateListOf<PendingAttachment>()
    var conversationId by mutableStateOf<String?>(null); internal set
    /**
     * Message array passed to the model. Here it is replaced with a new array rather than edited,
     * so Compose sees each change.
     */
    var history by mutableStateOf(JsonArray()); internal set
    var input by mutableStateOf("")
    /**
     * Visible text of the turn being streamed. It may still contain inline think markup, which
     * flushThought splits out.
     */
    var streaming by mutableStateOf(""); internal set
    /**
     * Reasoning text accumulated from ReasoningDelta events until flushThought turns it into a
     * thinking line.
     */
    var thinking by mutableStateOf(""); internal set
    /**
     * True from send until the turn completes, fails, is interrupted or is cancelled. While true,
     * send refuses new messages and sendAndAwait polls it.
     */
    var sending by mutableStateOf(false); internal set
    /**
     * Server queue position text. It is cleared as soon as any delta arrives.
     */
    var queueHint by mutableStateOf(""); internal set
    var attachError by mutableStateOf<String?>(null)
    var status by mutableStateOf<AiStatusDto?>(null); private set
    var statusError by mutableStateOf<String?>(null); private set
    var characters by mutableStateOf<List<AiCharacterDto>>(emptyList()); private set
    var promptTags by mutableStateOf<List<AiPromptTagDto>>(emptyList()); private set

    /** 关联智能角色：非空=绑定该角色，null=默认助手。 */
    var boundCharacterId by mutableStateOf<String?>(null); private set

    /** 角色列表是否已请求过（成功或失败）：区分"绑定的角色还没加载到"与"这个 id 本来就不存在"。 */
    var charactersLoaded by mutableStateOf(false); private set
    /**
     * Set only for the first load with no data yet, so a reload does not flash a spinner over an
     * existing list.
     */
    var charactersLoading by mutableStateOf(false); private set
    var conversations by mutableStateOf<List<AiConversationSummaryDto>>(emptyList()); private set
    /**
     * True after the first list request finishes, successful or not.
     */
    var conversationsLoaded by mutableStateOf(false); private set

    /** 会话列表是否正在首次加载。 */
    var conversationsLoading by mutableStateOf(false); private set

    /** 打开历史会话是否进行中（期间不播角色开场白）。 */
    var openingConversation by mutableStateOf(false); internal set

    /** 是否处于"智能角色"聊天模式（绑定角色，或进入选角但尚未绑定）。 */
    var characterMode by mutableStateOf(false); private set

    /**
     * Preview of the assembled system prompt. refreshPromptPreview rebuilds it from the bound
     * character; each send rebuilds it from that turn's lead and group.
     */
    var lastSystemPrompt by mutableStateOf(""); private set

    /** 待用户确认的工具权限请求（非空时界面弹确认；作答后置 null 并 resume 协程）。 */
    var pendingToolAsk by mutableStateOf<ToolAskRequest?>(null); internal set

    /** 最近一轮最终回复。 */
    var lastReply by mutableStateOf(""); internal set

    /** 积分余额。 */
    var creditBalance by mutableStateOf<Double?>(null); internal set
    /**
     * When true, ChatEventCollector ignores balance values and stampTurnCost only marks the reply
     * as unlimited.
     */
    var creditUnlimited by mutableStateOf(false); internal set
    /** 积分耗尽标志。 */
    var creditExhausted by mutableStateOf(false)

    /** 本轮回复是否播报语音。 */
    private var speakThisTurn = true

    /** [sendAndAwait] 的等待队列：每轮结束把回复递给全部等待者。 */
    private val replyWaiters = mutableListOf<CompletableDeferred<String>>()

    /**
     * Each ask stores a request whose callback clears pendingToolAsk and resumes the suspended
     * tool with the user's answer. clearTranscript and cancelSend invoke it with false, so the
     * tool is never left hanging.
     */
    init {
        // 把 AgentToolHost 的权限询问桥到 [pendingToolAsk]，挂起直到用户作答。
        tools.permissionAsk = { tool, detail ->
            suspendCancellableCoroutine { cont ->
                pendingToolAsk = ToolAskRequest(tool, detail) { allowed ->
                    pendingToolAsk = null; cont.resume(allowed)
                }
            }
        }
        // 构造即拉一次：状态/角色/会话预热。
        refreshStatus()
    }

    /**
     * Fetches status, then characters, then conversations, in that order in one coroutine. Status
     * credit clears creditExhausted only when the credit is unlimited or the balance is above
     * zero; a balance of 0.0 leaves the flag as it was. A status failure records the message but
     * still reloads the two lists.
     */
    fun refreshStatus() { scope.launch { repository.status().onSuccess { status = it; statusError = null; it.credit?.let { c -> creditUnlimited = c.unlimited; creditBalance = c.balance; if (c.unlimited || c.balance > 0) creditExhausted = false } }.onFailure { statusError = it.message }; reloadCharacters(); reloadConversationsNow() } }

    /** 在已有协程里刷新会话列表。 */
    suspend fun reloadConversationsNow() {
        // 仅首次加载无数据时置"加载中"；已有数据保留不闪烁。
        if (conversations.isEmpty() && !conversationsLoaded) conversationsLoading = true
        // A failed request keeps the old list but still marks it loaded, so the spinner stops.
        repository.listConversations().onSuccess { conversations = it }
        conversationsLoaded = true
        conversationsLoading = false
    }

    /** 自起协程刷新（内部委托 [reloadConversationsNow]）。 */
    fun reloadConversations() { scope.launch { reloadConversationsNow() } }

    /** 拉取角色列表（绑定的角色已不存在则解绑）与提示词标签。 */
    suspend fun reloadCharacters() {
        // Same first-load-only spinner rule as the conversation list.
        if (characters.isEmpty() && !charactersLoaded) charactersLoading = true
        repository.listCharacters().onSuccess { list ->
            characters = list
            charactersLoaded = true
            val bound = boundCharacterId
            // Unbinding happens only on a successful list. On failure the binding is kept because
            // the id cannot be checked.
            if (bound != null && list.none { it.id == bound }) boundCharacterId = null
            // boundCharacter resolves through characters, so a character bound before the list
            // loaded gets its greeting only here.
            if (characterMode) seedGreetingIfFresh()
            refreshPromptPreview()
        }.onFailure { charactersLoaded = true }
        charactersLoading = false
        // Tags are fetched whether or not the character request succeeded.
        repository.listTags().onSuccess { promptTags = it }
    }

    /** 当前绑定角色对象（未绑定时为 null）。 */
    val boundCharacter: AiCharacterDto? get() = characters.firstOrNull { it.id == boundCharacterId }

    /** 绑定该角色（空 id=解绑）。 */
    fun bindCharacter(id: String) {
        // A blank id unbinds but leaves characterMode unchanged, so character mode can stay on
        // with no character chosen.
        boundCharacterId = id.ifBlank { null }
        if (boundCharacterId != null) {
            characterMode = true
            onboarding.saveLastCharacterId(id) // 记忆恢复用
            seedGreetingIfFresh()
        }
        refreshPromptPreview()
    }

    /** 用选中的角色发起聊天：清空旧会话 → 绑定该角色 → 角色开场白。 */
    fun startChatWithCharacter(id: String) {
        // Clears first so that seedGreetingIfFresh finds an empty transcript and seeds the new
        // character's greeting.
        clearTranscript()
        bindCharacter(id)
    }

    /** 进入角色模式：未绑定时恢复记忆里的角色。 */
    fun enterCharacterMode() {
        // Clears only when switching in from default mode; re-entering character mode keeps the
        // current chat.
        if (!characterMode) clearTranscript()
        characterMode = true
        if (boundCharacterId == null) {
            // 恢复记忆里的角色；否则首个启用的角色，再否则首个角色
            val resume = characters.firstOrNull { it.id == onboarding.lastCharacterId() }
                ?: characters.firstOrNull { it.isActive } ?: characters.firstOrNull()
            // bindCharacter already seeds the greeting and refreshes the preview, so the method
            // returns early here.
            if (resume != null) { bindCharacter(resume.id); return }
        }
        seedGreetingIfFresh()
        refreshPromptPreview()
    }

    /** 回到默认助手：换回通用 system prompt、清会话。 */
    fun enterDefaultAssistant() {
        // Already in default mode: the transcript is kept and only the preview is refreshed.
        if (!characterMode && boundCharacterId == null) { refreshPromptPreview(); return }
        characterMode = false
        boundCharacterId = null
        clearTranscript()
        refreshPromptPreview()
    }

    /** 清空当前对话（新对话）；角色模式下重新播开场白。 */
    fun resetChat() {
        clearTranscript()
        seedGreetingIfFresh()
        refreshPromptPreview()
    }

    /**
     * 把一条工作状态/事件文本作为"事件行"推入对话。
     *
     * 它不进给 LLM 的 [history]（只显示在聊天区）。可在任意线程调用：
     * 会调度到主线程再改 [lines]。
     */
    fun postWorkflowEvent(text: String) {
        val event = text.trim()
        if (event.isBlank()) return
        val append = Runnable { lines.add(ChatLine(newLineId("ev"), "event", event)) }
        // On the main thread the line is added at once. From any other thread it is posted to the
        // main looper and appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) append.run() else Handler(Looper.getMainLooper()).post(append)
    }

    /**
     * 把一条本机直接生成的回复作为助手行落进对话，并更新 [lastReply]。
     * 可在任意线程调用：会调度到主线程再改 [lines]/[lastReply]。
     */
    fun postLocalReply(text: String) {
        val reply = text.trim()
        if (reply.isBlank()) return
        val append = Runnable { lastReply = reply; lines.add(ChatLine(newLineId("wf"), "assistant", reply)) }
        if (Looper.myLooper() == Looper.getMainLooper()) append.run() else Handler(Looper.getMainLooper()).post(append)
    }

    /** 取消在途发送并清空对话、输入、附件与待确认请求。 */
    private fun clearTranscript() {
        // Cancels before clearing so the old turn cannot write into the fresh transcript.
        sendJob?.cancel(); sendJob = null
        conversationId = null; history = JsonArray(); lines.clear()
        streaming = ""; thinking = ""; queueHint = ""
        input = ""; attachments.clear(); attachError = null
        sending = false; lastReply = ""
        // Denies any open tool ask so the suspended runtime resumes instead of waiting forever.
        pendingToolAsk?.onResult?.invoke(false); pendingToolAsk = null
        // Releases sendAndAwait callers with an empty reply.
        completeWaiters("")
    }

    /**
     * 角色开场白：角色模式下若对话为空且角色有 greeting，作为首条助手消息
     * 落入 [history] 并显示。仅本地渲染，不调 API。
     */
    private fun seedGreetingIfFresh() {
        // Skipped while a stored conversation is being opened, so its messages are not preceded by
        // a greeting.
        if (openingConversation) return
        if (!characterMode) return
        val g = boundCharacter?.greeting?.trim().orEmpty()
        // Seeds only into a truly empty session: any history entry or displayed line blocks it.
        if (g.isBlank() || history.size() > 0 || lines.isNotEmpty()) return
        val msg = JsonObject().apply { addProperty("role", "assistant"); addProperty("content", g) }
        // The greeting also becomes the first history message, so the model sees it as part of the
        // conversation.
        history = JsonArray().also { it.add(msg) }
        lines.add(ChatLine(newLineId("a"), "assistant", g))
    }

    /** 刷新 system 编排预览（[lastSystemPrompt]）。 */
    fun refreshPromptPreview() {
        // The preview uses only the bound character. Group members and @mentions are applied only
        // at send time.
        val inRoom = listOfNotNull(boundCharacter)
        val prompt = buildCharacterPrompt(boundCharacter, inRoom, characterMode || boundCharacterId != null)
        // Replace policy is on in character mode or when a character is bound, and it drops the
        // user persona from the character section.
        lastSystemPrompt = AgentRuntime.systemPrompt(prompt, onboarding.thinkingGuidance(), status?.systemPrompt, characterMode || boundCharacterId != null, tools.packagePromptSection())
    }

    /** 打开历史会话，完成后回调 [onOpened]。 */
    fun openConversation(item: AiConversationSummaryDto, onOpened: () -> Unit = {}) {
        // onOpened runs even when the fetch failed; the Boolean result is discarded.
        scope.launch {
            openConversationNow(item.id)
            onOpened()
        }
    }

    /** 拉会话详情并 [applyConversation]；成功返回 true。 */
    suspend fun openConversationNow(id: String): Boolean = withContext(Dispatchers.Main) {
        // Held for the whole fetch, so bindCharacter inside applyConversation seeds no greeting;
        // finally resets it even on failure.
        openingConversation = true
        try {
            // A failure returns false from withContext. On success applyConversation has already
            // run before true is returned.
            repository.getConversation(id)
                .onSuccess { conv -> applyConversation(conv) }
                .onFailure { return@withContext false }
            true
        } finally { openingConversation = false }
    }

    /** 懒建会话：已有 id 直接返回；否则带当前 history 新建并插到会话列表头，失败返回空串。 */
    suspend fun ensureConversationId(): String = withContext(Dispatchers.Main) {
        // An existing id is returned at once; a blank id counts as no conversation.
        conversationId?.takeIf { it.isNotBlank() }?.let { return@withContext it }
        val title = boundCharacter?.name.orEmpty().ifBlank { "对话" }
        // Empty history is sent as null messages rather than as an empty array.
        val messages = history.takeIf { it.size() > 0 }
        val characterId = boundCharacterId
        // Runs on IO. A failed create makes the function return an empty string, which callers
        // must treat as "no conversation".
        val dto = withContext(Dispatchers.IO) {
            repository.createConversation(AiSaveConversationRequest(title, characterId, messages)).getOrNull()
        } ?: return@withContext ""
        conversationId = dto.id
        // Prepends only if the id is not already listed, so a reload that raced ahead does not
        // leave a duplicate.
        if (conversations.none { it.id == dto.id }) conversations = listOf(
            AiConversationSummaryDto(dto.id, dto.title, dto.characterId, dto.createdAt, dto.updatedAt)
        ) + conversations
        dto.id
    }

    /**
     * 应用一个 [AiConversationDto] 到当前对话：渲染消息行、设置 [conversationId] /
     * [history]，并按 [AiConversationDto.characterId] 恢复角色模式（有则绑该角色，否则解绑并换回
     * 通用 system）。
     */
    internal fun applyConversation(conv: AiConversationDto) {
        // Cancels the running turn first so its events stop writing here. Anything cancelSend
        // flushes into lines is wiped by the clear below.
        if (sending) cancelSend()
        conversationId = conv.id
        // Deep copy, so later changes to history do not reach the DTO's array.
        history = conv.messages.deepCopy()
        if (conv.characterId.isNotBlank()) {
            // Binding does not clear the transcript, and on the open paths openingConversation is
            // set, so no greeting is seeded. An id missing from the list stays bound until the
            // next successful reloadCharacters.
            bindCharacter(conv.characterId)
        } else {
            characterMode = false
            boundCharacterId = null
            refreshPromptPreview()
        }
        // Lines are rebuilt only after the mode switch, so nothing that step added to lines
        // survives.
        lines.clear()
        conv.messages.forEach { msgEl ->
            val msg = msgEl.asObjectOrNull() ?: return@forEach
            val role = msg.stringOrNull("role") ?: return@forEach
            if (role == "system") return@forEach
            val content = msg.stringOrNull("content").orEmpty()
            val reasoning = msg.stringOrNull("reasoning_content").orEmpty()
            if (role == "tool") {
                // Tool output is shown truncated to 1200 characters, the same limit as the live
                // ToolFinished preview.
                lines.add(ChatLine(newLineId("tool"), "tool", content.take(1200), true, "工具"))
            } else if (role == "assistant") {
                val parsed = ThinkMarkup.split(content)
                // 思考=推理字段 + <think>内联；正文=剥离思考后的 visible
                val think = listOf(reasoning, parsed.thought).filter { it.isNotBlank() }.joinToString("\n")
                // The thinking line comes before the visible text. For example, reasoning "r" plus
                // inline thought "a" gives one thinking line "r\na".
                if (think.isNotBlank()) lines.add(ChatLine(newLineId("think"), "assistant", think, thinking = true))
                val visible = MediaLinks.displayText(parsed.visible)
                if (visible.isNotBlank()) lines.add(ChatLine(newLineId(role), role, visible))
            } else if (content.isNotBlank()) {
                // A workflow-triggered user message shows as an event line. Its title is the first
                // line after the prefix, or a default title when that line is blank.
                if (role == "user" && content.startsWith(WORKFLOW_TRIGGER_PREFIX)) {
                    val title = content.removePrefix(WORKFLOW_TRIGGER_PREFIX).lineSequence().firstOrNull()?.trim().orEmpty().ifBlank { "工作流触发" }
                    lines.add(ChatLine(newLineId("ev"), "event", title))
                } else {
                    // Injected screen context is stripped only from user messages.
                    val display = if (role == "user") ScreenContext.stripInjected(MediaLinks.displayText(content))
                    else MediaLinks.displayText(content)
                    lines.add(ChatLine(newLineId(role), role, display))
                }
            }
        }
    }

    /** 若当前打开的正是该会话，则清空重来。 */
    fun clearIfConversation(id: String) {
        // Calls resetChat rather than clearTranscript, so character mode gets its greeting back.
        if (conversationId == id) resetChat()
    }

    /** 回答待确认的工具权限请求。 */
    fun answerToolAsk(allowed: Boolean) {
        // pendingToolAsk is cleared before the callback runs, so a second answer finds null and
        // does nothing.
        val ask = pendingToolAsk ?: return
        pendingToolAsk = null
        ask.onResult(allowed)
    }

    /**
     * 发送一条消息（[preset] 为 null 时取 [input]）连同附件；[hidden] 时不在对话区显示用户行。
     * 文中 "@角色名" 指定主答角色，否则取群聊首个或绑定角色。
     */
    fun send(preset: String? = null, speak: Boolean = true, hidden: Boolean = false) {
        val text = (preset ?: input).trim()
        val pending = attachments.toList()
        // && binds tighter than ||, so this means (no text and no attachments) or a turn already
        // sending.
        if (text.isEmpty() && pending.isEmpty() || sending) return
        speakThisTurn = speak
        input = ""
        attachments.clear()
        attachError = null
        sending = true
        streaming = ""
        thinking = ""
        queueHint = ""
        if (!hidden) {
            // A message with only attachments shows a placeholder line; the model receives only
            // the attachment notes.
            val shown = if (text.isBlank()) {
                when {
                    pending.any { it.kind == MediaKind.IMAGE } && pending.any { it.kind == MediaKind.AUDIO } -> "请识别图片并解析音频"
                    pending.any { it.kind == MediaKind.IMAGE } -> "请识别这张图片"
                    else -> "请解析这段音频"
                }
            } else text
            val images = pending.filter { it.kind == MediaKind.IMAGE }.map { it.file.absolutePath }
            lines.add(ChatLine(newLineId("u"), "user", shown, previews = images))
        }
        val groupIds = onboarding.groupCharacterIds()
        // Picks the lead: an @mentioned character from the whole list wins, then the first group
        // member, then the bound one. For example, group [A, B] with text "@B hi" makes B the
        // lead, with A and B both in the room.
        val mentioned = characters.firstOrNull { text.contains("@" + it.name) }
        val inRoom = if (groupIds.isNotEmpty()) characters.filter { it.id in groupIds } else listOfNotNull(boundCharacter)
        val lead = mentioned ?: inRoom.firstOrNull() ?: boundCharacter
        // Any resolved lead turns replace policy on, so a configured group drops the user persona
        // even in default mode.
        val replacePolicy = characterMode || boundCharacterId != null || lead != null
        val persona = buildCharacterPrompt(lead, inRoom, replacePolicy)
        lastSystemPrompt = AgentRuntime.systemPrompt(persona, onboarding.thinkingGuidance(), status?.systemPrompt, replacePolicy, tools.packagePromptSection())
        // Reset per turn; Balance events add each charge to it.
        turnCharged = 0.0
        // Captured before the turn starts. A turn that began without an id makes Completed reload
        // the conversation list.
        val firstTurn = conversationId.isNullOrBlank()
        sendJob?.cancel()
        sendJob = scope.launch {
            val vision = status?.supportsVision == true
            val audio = status?.supportsAudio == true
            // 附件转成文字说明：图片走识别，模型不支持的音频给出提示
            val notes = StringBuilder()
            for (att in pending) {
                when (att.kind) {
                    MediaKind.IMAGE -> {
                        // An image description failure becomes a note instead of aborting the
                        // send.
                        val described = runCatching { ImageUnderstand.describe(att.file) }
                            .getOrElse { "【图片识别】失败：" + it.message }
                        notes.appendLine(described)
                    }
                    // Audio gets a note only when the model cannot take it; audio the model
                    // supports is passed as media instead.
                    MediaKind.AUDIO -> if (!audio) {
                        notes.appendLine("【音频】" + att.displayName + "。当前模型无法直接听音频，请结合用户文字理解。")
                    }
                }
            }
            val extracted = notes.toString().trim()
            val screen = ScreenContext.promptBlock(appContext)
            // Raw media is passed only for kinds the model supports. Images are always described
            // in a note as well.
            val media = pending.filter { it.kind == MediaKind.IMAGE && vision || it.kind == MediaKind.AUDIO && audio }
            // runCatching also catches CancellationException, which is why the failure branch
            // checks for it first.
            runCatching {
                val userText = listOf(text, extracted).filter { it.isNotBlank() }.joinToString("\n\n")
                // Falls back to the raw bound id when that character is not in the loaded list.
                val characterId = boundCharacter?.id ?: boundCharacterId
                val leadName = if (replacePolicy) lead?.name.orEmpty() else ""
                // ChatEventCollector applies every event of the turn to this session: stream text,
                // tool lines, queue and credit, and the final history on Completed.
                runtime.sendFlow(
                    persona.orEmpty(), onboarding.thinkingOptions(), status?.systemPrompt.orEmpty(), replacePolicy,
                    ContextPolicy(onboarding.contextLimitTokens(), onboarding.autoGraphMemory()),
                    userText, history, media, screen, conversationId, vision || audio, characterId.orEmpty(), leadName,
                ).collect(ChatEventCollector(this@AssistantChatSession, firstTurn))
            }.onFailure { e ->
                // 主动取消（停止/清空）已由调用方收尾，不再记为发送失败
                if (e is CancellationException) return@launch
                if (e is CreditExhaustedException) {
                    creditExhausted = true
                    creditBalance = e.balance
                }
                // The failure is shown as an error line. The partial streamed text is dropped
                // rather than flushed.
                lines.add(ChatLine(newLineId("e"), "error", e.message.orEmpty().ifBlank { "发送失败" }))
                streaming = ""
                stampTurnCost()
                completeWaiters("")
            }
            // Reached after success or a non-cancel failure. A cancellation returns earlier and
            // leaves the reset to cancelSend or clearTranscript.
            sending = false
            queueHint = ""
        }
    }

    /** 等在途回合结束后发送，并挂起直到本轮回复到达。 */
    suspend fun sendAndAwait(text: String?, speak: Boolean = true, hidden: Boolean = false): String {
        // Polls every 40 ms until the previous turn ends. The waiter is registered only
        // afterwards, so it receives this turn's reply and not the previous one.
        while (sending) delay(40)
        val waiter = CompletableDeferred<String>()
        replyWaiters.add(waiter)
        send(text, speak, hidden)
        // If send did not start a turn (nothing to send), the waiter is completed with an empty
        // reply instead of waiting forever.
        if (!sending && waiter.isActive) waiter.complete("")
        return waiter.await()
    }

    /** 按设置朗读回复（悬浮窗在时不读）。 */
    internal fun maybeSpeak(reply: String) {
        // Speaks only when this turn asked for speech, the reply is non-blank, auto-speak is on
        // and no floating chat instance exists.
        if (speakThisTurn && reply.isNotBlank() && onboarding.autoSpeakReplies() && FloatingChatService.instance == null) {
            AssistantTts.speak(appContext, reply)
        }
    }

    /**
     * Copies and clears the list before completing, so each waiter completes at most once and the
     * list is not changed while it is being iterated.
     */
    internal fun completeWaiters(reply: String) {
        val waiting = replyWaiters.toList()
        replyWaiters.clear()
        waiting.forEach { if (it.isActive) it.complete(reply) }
    }

    /** 取消当前请求；已收到的部分答案保留为一轮。 */
    fun cancelSend() {
        sendJob?.cancel(); sendJob = null
        sending = false; queueHint = ""
        pendingToolAsk?.onResult?.invoke(false); pendingToolAsk = null
        // Partial output is kept as lines: thought as a thinking line, visible text as an
        // assistant line. History is not updated.
        if (streaming.isNotBlank() || thinking.isNotBlank()) flushThought(false)
        completeWaiters("")
    }

    /** 在最后一条助手正文行上标注本轮扣费与余额（无限额度只做标记）。 */
    internal fun stampTurnCost() {
        // Unlimited credit marks the last plain assistant line and records no amounts.
        if (creditUnlimited) {
            val idx = lines.indexOfLast { it.role == "assistant" && !it.tool && !it.thinking }
            if (idx >= 0) lines[idx] = lines[idx].copy(unlimited = true)
            return
        }
        // Nothing is stamped while the balance is unknown.
        val balance = creditBalance ?: return
        val idx = lines.indexOfLast { it.role == "assistant" && !it.tool && !it.thinking }
        if (idx < 0) return
        // For example, charges of 0.5 and 0.25 in one turn stamp charged 0.75 with the last
        // reported balance.
        lines[idx] = lines[idx].copy(balanceAfter = balance, charged = turnCharged)
    }

    /**
     * 把 [thinking] 与 [streaming] 中的思考部分落成思考行；[hideVisible] 时正文也并入思考，
     * 否则正文落成助手行。
     */
    internal fun flushThought(hideVisible: Boolean) {
        // hideVisible true is used before a tool call, so text streamed before the call is filed
        // as thinking; false keeps it as a reply line.
        val parsed = ThinkMarkup.split(streaming)
        val sb = StringBuilder()
        if (thinking.isNotBlank()) sb.append(thinking)
        if (parsed.thought.isNotBlank()) {
            if (sb.isNotEmpty()) sb.append('\n')
            sb.append(parsed.thought)
        }
        if (hideVisible && parsed.visible.isNotBlank()) {
            if (sb.isNotEmpty()) sb.append('\n')
            sb.append(parsed.visible)
        }
        val thought = sb.toString().trim()
        if (thought.isNotBlank()) lines.add(ChatLine(newLineId("think"), "assistant", thought, thinking = true))
        thinking = ""
        // After this block streaming is empty in both branches.
        streaming = if (hideVisible) "" else parsed.visible
        if (!hideVisible && streaming.isNotBlank()) {
            lines.add(ChatLine(newLineId("a"), "assistant", streaming))
            streaming = ""
        }
    }

    /** 拼角色段：非替换时带用户人设；多角色时列出在场者与主答规则。空则返回 null。 */
    private fun buildCharacterPrompt(lead: AiCharacterDto?, inRoom: List<AiCharacterDto>, replacePolicy: Boolean): String? {
        val sb = StringBuilder()
        // The user persona is included only when characters do not replace the default policy.
        if (!replacePolicy) {
            val persona = onboarding.persona().asPrompt()
            if (persona.isNotBlank()) sb.appendLine(persona)
        }
        // With one character or none in the room, only the lead's own prompt is used.
        if (inRoom.size > 1) {
            sb.appendLine("这是多角色群聊。在场：" + inRoom.joinToString("、") { it.name } + "。")
            // With no lead, the first character in the room is named as the default answerer.
            val leadName = lead?.name ?: inRoom.first().name
            sb.appendLine("用户用 @名字 指定主答角色。未指定时由 " + leadName + " 主答，其他人设仅作背景。")
            for (c in inRoom) {
                sb.appendLine("【" + c.name + "】")
                val p = c.combinedPrompt()
                if (p.isNotBlank()) sb.appendLine(p)
            }
        } else if (lead != null) {
            val p = lead.combinedPrompt()
            if (p.isNotBlank()) sb.append(p)
        }
        // An empty result becomes null, so callers can tell that there is no character section.
        return sb.toString().trim().ifBlank { null }
    }

    /** 估算当前上下文占用（system / 用户侧 / 助手侧）。 */
    fun contextStats(): ContextSnapshot {
        // Estimates with the bound character only, like the preview, not with send's group and
        // mention logic.
        val bound = boundCharacter
        val replacePolicy = characterMode || bound != null
        val persona = buildCharacterPrompt(bound, listOfNotNull(bound), replacePolicy)
        val userSide = StringBuilder()
        // Tool lines count on the user side and thinking lines on the assistant side. Unsent input
        // is included too.
        lines.filter { it.role == "user" || it.tool }.forEach { userSide.appendLine(it.text) }
        if (input.isNotBlank()) userSide.append(input)
        val assistantSide = StringBuilder()
        lines.filter { it.role == "assistant" }.forEach { assistantSide.appendLine(it.text) }
        val assistantText = assistantSide.append(streaming).append(thinking).toString()
        val limit = onboarding.contextLimitTokens()
        return ContextWindow.snapshot(
            AgentRuntime.systemPrompt(persona, onboarding.thinkingGuidance(), status?.systemPrompt, replacePolicy, tools.packagePromptSection()),
            userSide.toString(), assistantText, limit,
        )
    }

    companion object {
        /** 工作流触发的用户消息前缀。 */
        const val WORKFLOW_TRIGGER_PREFIX = "【工作流】"

        /**
         * Volatile plus the check inside synchronized lets concurrent first calls share a single
         * fully built instance.
         */
        @Volatile private var instance: AssistantChatSession? = null

        /** 单例获取（持 ApplicationContext）。首次访问即新建，构造里的 [refreshStatus] 自动预热。 */
        fun get(context: Context): AssistantChatSession =
            instance ?: synchronized(this) {
                instance ?: AssistantChatSession(context.applicationContext).also { instance = it }
            }

        /**
         * The random UUID suffix makes each id unique; the prefix only tags the kind of line.
         */
        internal fun newLineId(prefix: String) = "$prefix-${UUID.randomUUID()}"
    }
}

/**
 * Persona first, then each non-blank tag prompt. For example, persona "P" with tags "T1" and "T2"
 * gives "P\n\nT1\nT2".
 */
internal fun AiCharacterDto.combinedPrompt(): String = buildString {
    if (persona.isNotBlank()) append(persona.trim()).append('\n')
    tags.forEach { tag ->
        if (tag.promptContent.isNotBlank()) {
            if (isNotEmpty()) append('\n')
            append(tag.promptContent.trim())
        }
    }
}.trim()
