/*
 * Turns the loosely typed fields of a model's tool call into a stored AssistantWorkflow, and also
 * lists, deletes and manually runs stored workflows, returning Chinese text for the model to
 * relay. create works in a fixed order: it settles the trigger, resolves an app name to a package,
 * fills in a default name and reply, builds the trigger config, and picks an existing workflow to
 * overwrite. It then binds a conversation on the main thread, saves through WorkflowEngine, and
 * builds a summary with permission hints. Every field is read through the str and flag extensions,
 * which accept missing, null or mistyped JSON values. Lookups by id or name go through the
 * engine's store.
 */
package com.mz.game.feature.assistant.workflow

import android.content.Context
import com.google.gson.JsonObject
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.apps.InstalledApps
import com.mz.game.feature.assistant.apps.PhoneApp
import com.mz.game.feature.assistant.capability.AssistantCapabilityProbe
import com.mz.game.feature.assistant.floating.FloatingChatLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.UUID

/**
 * 工作流的"设计"侧 —— 把模型从自然语言里抽出来的结构化字段
 * （trigger / app / 说法 / 时间 / 要说什么 / 绑哪条聊天 ...）
 * 落成一条 [AssistantWorkflow] 存下来。
 */
object WorkflowComposer {

    /**
     * 建一条工作流。没给的自动填：不知道是哪个聊天就绑当前这条，没说 popup 就默认跳出来。
     *
     * @param context 用来落库、查应用、查权限
     * @param args 模型传过来的字段
     */
    suspend fun create(context: Context, args: JsonObject): String {
        val app = context.applicationContext
        val engine = WorkflowEngine.get(app)

        val triggerRaw = args.str("trigger")
        // An explicit trigger wins; if it is blank, the trigger is inferred from which fields are
        // present, then normalized. For example, trigger "" with app "微信" infers "app_open", while
        // an unrecognized value such as "timer" ends up as "manual".
        val trigger = normalizeTrigger(triggerRaw.ifBlank { inferTrigger(args) })
        val appHint = args.str("app").ifBlank { args.str("package") }
        val speech = args.str("phrase").ifBlank { args.str("speech") }
        val prompt = args.str("message").ifBlank { args.str("prompt") }
        // ask_ai defaults to true only for app_open. It later sets directMessage to its negation
        // and requires a bound conversation.
        val speakOnRun = args.flag("ask_ai", default = trigger == "app_open")
        val autoSpeak = args.flag("speak", default = false)
        val popup = args.flag("popup", default = true)
        val enabled = args.flag("enabled", default = true)

        // 解析触发用的 App。模型常给中文名（"微信"），这里才能变成包名。
        var packageName = ""
        var appLabel = ""
        // Only app_open needs an installed app. For other triggers packageName and appLabel stay
        // blank, so the app_open match used for overwriting is skipped.
        if (trigger == "app_open") {
            if (appHint.isBlank()) {
                return "还不知道是哪个应用。把应用名放在 app 里，比如微信、QQ、抖音。"
            }
            // When no single app matches, missingApp replies with up to 8 candidates instead of
            // saving anything.
            val resolved = resolveApp(app, appHint)
                ?: return missingApp(app, appHint)
            appLabel = resolved.label
            packageName = resolved.packageName
        }

        // For manual and other triggers, a blank name falls back to the first 16 characters of the
        // message, then to "新工作流".
        val name = args.str("name").ifBlank {
            when (trigger) {
                "app_open" -> if (speakOnRun) "打开${appLabel.ifBlank { "应用" }}时接着聊"
                else "打开${appLabel.ifBlank { "应用" }}时提醒"
                "schedule" -> "定时提醒"
                "speech" -> "听到「${speech.ifBlank { "口令" }}」"
                else -> prompt.take(16).ifBlank { "新工作流" }
            }
        }

        val reply = prompt.ifBlank {
            when (trigger) {
                "app_open" -> if (speakOnRun) "（打开了${appLabel.ifBlank { "这个应用" }}）"
                else "你打开了${appLabel.ifBlank { "这个应用" }}。"
                "schedule" -> "到点了，来看看该做什么。"
                "speech" -> "我在。"
                else -> "按你的吩咐执行。"
            }
        }

        // 触发配置 —— 只放识别事件用的字段。
        val config = mutableMapOf<String, String>()
        when (trigger) {
            "app_open" -> {
                config["package"] = packageName
                config["label"] = appLabel
                config["cold_start"] = "false"
            }
            "speech" -> {
                // A speech trigger without a phrase returns here, before any store lookup or save
                // happens.
                if (speech.isBlank()) return "语音触发要有一句口令，放在 phrase 里。"
                config["phrase"] = speech
            }
            "schedule" -> config.putAll(parseSchedule(args))
            else -> Unit
        }

        // 同名的、或盯着同一个 app 的已有工作流就地更新，别攒一堆近似的分身。
        val existingId = args.str("id").ifBlank {
            // Overwrite target, in order: an explicit id, then an exact name via findByName, then
            // (app_open only) the first stored workflow watching the same package. An explicit id
            // that matches nothing still becomes the new workflow's id, with existing left null.
            engine.store.findByName(name)?.id.orEmpty().ifBlank {
                if (trigger == "app_open" && packageName.isNotBlank())
                    engine.store.all().firstOrNull {
                        it.triggerType == trigger && (it.triggerConfig["package"] ?: "") == packageName
                    }?.id.orEmpty()
                else ""
            }
        }
        val existing = existingId.takeIf { it.isNotBlank() }?.let { engine.store.get(it) }

        // 对话绑定，在主线程上解析。
        val chat = AssistantChatSession.get(app)
        val chatHint = args.str("conversation").ifBlank { args.str("conversation_id") }.ifBlank { args.str("chat") }
        // Conversation matching runs on Dispatchers.Main. The character id is taken from the
        // session's current binding, not from the matched conversation.
        val (conversationId, conversationTitle, characterId) = withContext(Dispatchers.Main) {
            val resolved = resolveConversation(chat, chatHint, existing)
            Triple(resolved.first, resolved.second, chat.boundCharacterId.orEmpty())
        }

        // ask_ai 要在对话里回一句，必须有对话绑定。
        if (speakOnRun && conversationId.isBlank()) {
            return "先在要绑定的那条聊天里跟我说，我才能记住是哪一段对话。别的聊天触发时不会回。"
        }

        // When overwriting, the id and createdAt are reused. A blank current character falls back
        // to the existing workflow's character, while every other field is replaced by this call's
        // values.
        val workflow = AssistantWorkflow(
            id = existingId.ifBlank { UUID.randomUUID().toString() },
            name = name,
            description = args.str("description"),
            enabled = enabled,
            triggerType = trigger,
            triggerConfig = config,
            prompt = reply,
            speakReply = autoSpeak,
            openVoice = popup,
            directMessage = !speakOnRun,
            conversationId = conversationId,
            conversationTitle = conversationTitle,
            characterId = characterId.ifBlank { existing?.characterId.orEmpty() },
            createdAt = existing?.createdAt ?: 0L,
            updatedAt = System.currentTimeMillis()
        )
        // The summary reads name, label and binding from the returned workflow rather than from
        // the local values.
        val saved = engine.save(workflow)

        val sb = StringBuilder()
            .append(if (existing == null) "已经设好了。" else "已经按你的新说法改好了。")
            .append("名称：${saved.name}。")
            .append(saved.triggerLabel())
            .append("。")
        if (saved.conversationTitle.isNotBlank() || saved.conversationId.isNotBlank()) {
            sb.append("只绑「${saved.conversationTitle.ifBlank { saved.conversationId }}」这条对话，别的聊天不会动。")
        }
        // Branches are checked top to bottom, so app_open with ask_ai gets the "reply in this
        // conversation" wording, and plain app_open quotes the reply text.
        sb.append(
            when {
                trigger == "app_open" && speakOnRun ->
                    "下次打开「$appLabel」时，会在这条对话里让它自己回一句，不朗读。"
                trigger == "app_open" ->
                    "下次打开「$appLabel」时，我会跳出来告诉你：「$reply」"
                trigger == "schedule" ->
                    "到点我会提醒你：「$reply」"
                trigger == "speech" ->
                    "你说「${config["phrase"]}」时我会应一声。"
                else ->
                    "需要的时候跟我说一声「跑一下${saved.name}」。"
            }
        )
        if (!enabled) {
            sb.append("这条现在是关掉的，说一声打开即可。")
        }
        // Permission hints are appended only after saving, so the workflow is stored even when
        // accessibility or overlay access is missing.
        if (trigger == "app_open" && !AssistantCapabilityProbe.isAccessibilityEnabled(app)) {
            sb.append("要认出你打开了哪个应用，得先去助手权限页打开无障碍。")
        }
        if (popup && !FloatingChatLauncher.canDrawOverlays(app)) {
            sb.append("要跳出来，还得开悬浮窗权限。")
        }
        return sb.toString()
    }

    /**
     * Produces one line per stored workflow with tab-separated fields: name, id, trigger label,
     * on/off state, then the first 40 characters of the prompt and the bound conversation when
     * either is non-blank.
     */
    fun list(context: Context): String {
        val engine = WorkflowEngine.get(context)
        val items = engine.store.all()
        if (items.isEmpty()) {
            return "还没有工作流。你可以直接说：打开微信就提醒我。"
        }
        return items.joinToString(separator = "\n") { wf ->
            buildString {
                append(wf.name.ifBlank { "未命名" })
                append("\t")
                append(wf.id)
                append("\t")
                append(wf.triggerLabel())
                append("\t")
                append(if (wf.enabled) "开着" else "关掉")
                if (wf.prompt.isNotBlank()) {
                    append("\t")
                    append(wf.prompt.take(40))
                }
                if (wf.conversationTitle.isNotBlank() || wf.conversationId.isNotBlank()) {
                    append("\t绑着：")
                    append(wf.conversationTitle.ifBlank { wf.conversationId })
                }
            }
        }
    }

    /**
     * The query is trimmed and tried as an id first, then as a name, so an id takes priority if a
     * name happens to equal another workflow's id.
     */
    suspend fun delete(context: Context, idOrName: String): String {
        val query = idOrName.trim()
        if (query.isBlank()) {
            return "要删哪一条？把名称或 id 给我。"
        }
        val engine = WorkflowEngine.get(context)
        val wf = engine.store.get(query) ?: engine.store.findByName(query)
            ?: return "没找到「$query」。先 list_workflows 看现有的。"
        engine.delete(wf.id)
        return "已删掉「${wf.name.ifBlank { wf.id }}」。"
    }

    /**
     * Uses the same id-then-name lookup as delete and hands the workflow to engine.run tagged
     * "manual". The reply only reports that the run was started.
     */
    fun run(context: Context, idOrName: String): String {
        val query = idOrName.trim()
        if (query.isBlank()) {
            return "要跑哪一条？把名称或 id 给我。"
        }
        val engine = WorkflowEngine.get(context)
        val wf = engine.store.get(query) ?: engine.store.findByName(query)
            ?: return "没找到「$query」。"
        engine.run(wf, WorkflowRun("manual"))
        return "正在跑「${wf.name.ifBlank { wf.id }}」。"
    }

    // ── 内部解析 ──────────────────────────────────────────────────────────

    /**
     * 绑定哪条聊天：模型显式给了就按它找（id 不分大小写相等，标题相等或包含），
     * 没给或没找到就用当前绑定，再没有就沿用已有的。返回 (conversationId, conversationTitle)，
     * 都取不到就返回空。
     */
    private suspend fun resolveConversation(
        chat: AssistantChatSession,
        hint: String,
        existing: AssistantWorkflow?
    ): Pair<String, String> {
        // An explicit hint is matched in three passes over a freshly reloaded list: id ignoring
        // case, exact title ignoring case, then title containing the hint. The first pass with a
        // hit wins.
        if (hint.isNotBlank()) {
            // 先强拉一次最新的会话列表再匹配。
            chat.reloadConversationsNow()
            val list = chat.conversations
            val match = list.firstOrNull { it.id.equals(hint, ignoreCase = true) }
                ?: list.firstOrNull { it.title.equals(hint, ignoreCase = true) }
                ?: list.firstOrNull { it.title.contains(hint, ignoreCase = true) }
            if (match != null) {
                return match.id to match.title.ifBlank { "对话" }
            }
        }
        // Without a usable hint, the session's current conversation is used. Its label is the list
        // title, or the bound character's name, or "当前对话" when neither exists.
        val convId = chat.ensureConversationId()
        if (convId.isNotBlank()) {
            val label = chat.conversations.firstOrNull { it.id == convId }?.title
                ?: chat.boundCharacter?.name.orEmpty().ifBlank { "当前对话" }
            return convId to label
        }
        // The existing workflow's binding is reached only when the session yields no conversation
        // id at all.
        if (existing != null && existing.conversationId.isNotBlank()) {
            return existing.conversationId to existing.conversationTitle.ifBlank { "对话" }
        }
        return "" to ""
    }

    private suspend fun resolveApp(context: Context, query: String): PhoneApp? =
        InstalledApps.find(context, query)

    private suspend fun missingApp(context: Context, query: String): String {
        val hits = InstalledApps.list(context, query).take(8)
        if (hits.isEmpty()) {
            return "这台手机上没找到「$query」。换个常用名，或先说「我手机有什么应用」。"
        }
        return buildString {
            append("「$query」不够精确，我看到这些：\n")
            hits.forEach { append(it.label).append("（").append(it.packageName).append("）\n") }
            append("再说一次准确的名字，或把包名放到 app 里。")
        }
    }

    /**
     * The order sets priority: app fields beat phrase fields, which beat time fields. Arguments
     * carrying both app and time therefore infer app_open.
     */
    private fun inferTrigger(args: JsonObject): String = when {
        args.str("app").isNotBlank() || args.str("package").isNotBlank() -> "app_open"
        args.str("phrase").isNotBlank() || args.str("speech").isNotBlank() -> "speech"
        args.str("hour").isNotBlank() || args.str("time").isNotBlank() || args.str("interval_minutes").isNotBlank() -> "schedule"
        else -> "manual"
    }

    private fun normalizeTrigger(raw: String): String {
        // Lowercasing with Locale.ROOT only affects the English aliases. Any value not listed,
        // including blank, becomes manual.
        val v = raw.trim().lowercase(Locale.ROOT)
        return when (v) {
            in setOf("app_open", "app", "打开应用", "打开", "开应用") -> "app_open"
            in setOf("schedule", "定时", "每天", "闹钟") -> "schedule"
            in setOf("speech", "voice", "语音", "口令") -> "speech"
            in setOf("manual", "手动") -> "manual"
            else -> "manual"
        }
    }

    private fun parseSchedule(args: JsonObject): Map<String, String> {
        val intervalMinutes = args.str("interval_minutes").toLongOrNull()
        val timeStr = args.str("time")
        val hour = args.str("hour")
        val minute = args.str("minute")
        return when {
            // A positive interval takes precedence over any clock time. For example,
            // interval_minutes "30" gives interval_ms "1800000".
            intervalMinutes != null && intervalMinutes > 0 -> {
                mapOf("enabled" to "true", "repeat" to "true", "schedule_type" to "interval", "interval_ms" to ((intervalMinutes.coerceAtLeast(1L) * 60_000L).toString()))
            }
            else -> {
                val parsed = parseClock(timeStr)
                // Separate hour and minute fields override the parsed time string, and the default
                // is 9:00. For example, time "7:30" gives hour 7, minute 30 and cron_expression
                // "30 7 * * *"; hour "25" is clamped to 23.
                val h = hour.toIntOrNull() ?: parsed?.first ?: 9
                val m = minute.toIntOrNull() ?: parsed?.second ?: 0
                mapOf(
                    "enabled" to "true",
                    "repeat" to "true",
                    "schedule_type" to "cron",
                    "hour" to h.coerceIn(0, 23).toString(),
                    "minute" to m.coerceIn(0, 59).toString(),
                    "cron_expression" to "${m.coerceIn(0, 59)} ${h.coerceIn(0, 23)} * * *"
                )
            }
        }
    }

    private fun parseClock(raw: String): Pair<Int, Int>? {
        // The pattern needs a separator after the hour. "20：30" gives (20, 30); "7点半" gives (7, 0)
        // because the empty minute group reads as 0; a bare "8" returns null, so the caller falls
        // back to 9.
        val m = Regex("(\\d{1,2})[:：点时](\\d{1,2})?").find(raw.trim()) ?: return null
        val h = m.groupValues[1].toIntOrNull() ?: return null
        val min = m.groupValues.getOrNull(2)?.toIntOrNull() ?: 0
        return h.coerceIn(0, 23) to min.coerceIn(0, 59)
    }

    // ── JsonObject 取值 ───────────────────────────────────────────────────

    private fun JsonObject.str(key: String): String = runCatching {
        // Strings are returned trimmed, numbers as their text form (so {"hour": 9} reads as "9"),
        // and booleans as "true" or "false". Arrays and objects fall back to asString or "". Any
        // exception along the way also yields "".
        val el = this[key]
        if (el == null || el.isJsonNull) ""
        else when {
            el.isJsonPrimitive -> el.asJsonPrimitive.run {
                when {
                    isString -> asString
                    isNumber -> asNumber.toString()
                    isBoolean -> asBoolean.toString()
                    else -> ""
                }
            }
            else -> runCatching { el.asString }.getOrDefault("")
        }.trim()
    }.getOrDefault("")

    private fun JsonObject.flag(key: String, default: Boolean): Boolean {
        // A real JSON boolean is used directly. Anything else is read as text and matched against
        // yes/no words, so "yes" or "要" gives true, "no" or "不要" gives false, and something like
        // "maybe" keeps the default.
        val el = runCatching { this[key] }.getOrNull() ?: return default
        if (el.isJsonNull) return default
        if (el.isJsonPrimitive && el.asJsonPrimitive.isBoolean) return el.asBoolean
        return when (str(key).lowercase(Locale.ROOT)) {
            "1", "true", "y", "yes", "开", "是", "要" -> true
            "0", "false", "n", "no", "关", "否", "不要" -> false
            else -> default
        }
    }
}
