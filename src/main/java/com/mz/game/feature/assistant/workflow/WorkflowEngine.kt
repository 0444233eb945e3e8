/*
 * Dispatches workflows from app-open, speech, external-intent and manual triggers into run, which
 * launches a coroutine on the main dispatcher and may bind the shared chat session to the
 * workflow's conversation. A run then does one of three things: posts rendered text directly,
 * walks the node list, or sends a generated prompt to the bound conversation. Placeholders of the
 * form {{key}} are filled from a per-run variable map, which starts from the trigger's extras plus
 * name and id; later steps read values that earlier steps wrote into it. After each run the
 * outcome is recorded in the store, a result broadcast and a notification go out, and schedule
 * workflows are re-armed. The engine is a process-wide singleton obtained through get.
 */
package com.mz.game.feature.assistant.workflow

import com.mz.game.MainActivity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.gson.JsonParser
import com.mz.game.R
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.floating.FloatingChatLauncher
import com.mz.game.feature.assistant.floating.FloatingMode
import com.mz.game.feature.assistant.runtime.AgentToolHost
import com.mz.game.feature.assistant.voice.AssistantTts
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs workflows for every trigger source (app open, speech, schedule, external
 * intents), all of which end up calling [run].
 *
 * Execution model: a workflow can either send its generated text to the existing
 * assistant conversation, or run the node chain (tool, extract, speak, condition,
 * logic, prompt), where the reserved variable {{last_reply}} carries a node's
 * output to the next one. Results are also broadcast, and optionally spoken or
 * used to fire a Tasker task.
 */
class WorkflowEngine private constructor(context: Context) {

    private val app = context.applicationContext
    val store = WorkflowStore(app)
    private val repository = AiRepository()

    private val tools = AgentToolHost(app, repository)

    /**
     * SupervisorJob keeps one run's failure from cancelling other runs launched on this scope;
     * Main.immediate starts a run at once when it is triggered from the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Debounce repeated app-open events for the same package.
    private val lastAppOpen = ConcurrentHashMap<String, Long>()
    /**
     * One timestamp shared by every speech workflow, so the throttle in onSpeech is global rather
     * than per workflow.
     */
    private val lastSpeechAt = AtomicLong(0)

    /**
     * A plain flag on the singleton, so onColdStart fires its workflows at most once per engine
     * instance.
     */
    private var coldStarted = false

    fun start() {
        // The cloud pull runs on IO, and its failure is swallowed so that alarms are still
        // rescheduled afterwards.
        scope.launch(Dispatchers.IO) {
            runCatching { store.pullCloud(repository) }
            // Re-register alarms on the main thread once the cloud pull has finished.
            Handler(Looper.getMainLooper()).post { WorkflowScheduler.rescheduleAll(app) }
        }
    }

    fun onColdStart() {
        if (coldStarted) return
        coldStarted = true
        // Only app_open workflows whose cold_start config is exactly "true" run here; onAppOpened
        // excludes those same workflows.
        store.enabled("app_open")
            .filter { it.triggerConfig["cold_start"] == "true" }
            .forEach { run(it, WorkflowRun("cold_start", mapOf("source" to "cold_start", "package" to app.packageName))) }
    }

    fun onAppOpened(packageName: String, activity: String) {
        if (packageName.isBlank() || packageName == app.packageName) return
        if (packageName in IGNORED_PACKAGES) return
        val now = System.currentTimeMillis()
        // put stores the new time and returns the previous one, or 0 on first sight, which always
        // passes. An event 1500 ms after the last one returns early, and its time is still stored,
        // so events arriving every 1.5 s keep each other suppressed.
        if (now - (lastAppOpen.put(packageName, now) ?: 0L) < 2_000) return
        store.enabled("app_open")
            .filter { it.triggerConfig["cold_start"] != "true" }
            .filter { it.matchesPackage(packageName) }
            .forEach {
                run(it, WorkflowRun("app_open",
                    mapOf("source" to "app_open", "package" to packageName, "activity" to activity)))
            }
    }

    /** @return true if a speech workflow consumed the utterance. */
    fun onSpeech(text: String): Boolean {
        val spoken = text.trim()
        if (spoken.isBlank()) return false
        // Matching happens before the throttle, so a throttled utterance that matched still
        // returns true and counts as consumed, even though nothing runs.
        val matched = store.enabled("speech").filter { it.matchesSpeech(spoken) }
        if (matched.isEmpty()) return false
        val now = System.currentTimeMillis()
        if (now - lastSpeechAt.get() < 2_500) return true
        lastSpeechAt.set(now)
        matched.forEach {
            run(it, WorkflowRun("speech", mapOf("source" to "speech", "speech" to spoken, "text" to spoken)))
        }
        return true
    }

    fun onExternal(source: String, extras: Map<String, String>) {
        // Accepts either id or workflow_id, preferring id; the same applies to name and
        // workflow_name below.
        val id = extras["id"].orEmpty().ifBlank { extras["workflow_id"].orEmpty() }
        val name = extras["name"].orEmpty().ifBlank { extras["workflow_name"].orEmpty() }
        // Resolution order is explicit id, then name, then the first enabled workflow whose
        // trigger type equals source, then the first enabled intent workflow.
        val workflow = when {
            id.isNotBlank() -> store.get(id)
            name.isNotBlank() -> store.findByName(name)
            else -> store.enabled(source).firstOrNull() ?: store.enabled("intent").firstOrNull()
        } ?: return
        // Naming a workflow by id or name skips the trigger-type check, but a disabled workflow
        // never runs from here.
        if (workflow.enabled && (workflow.triggerType == source || workflow.triggerType == "intent" ||
                workflow.triggerType == "tasker" || id.isNotBlank() || name.isNotBlank())
        ) run(workflow, WorkflowRun(source, extras + ("source" to source)))
    }

    fun runById(id: String, run: WorkflowRun = WorkflowRun("manual")) {
        val workflow = store.get(id) ?: return
        // The parameter named run shadows this method, hence the explicit this.
        this.run(workflow, run)
    }

    fun run(workflow: AssistantWorkflow, run: WorkflowRun = WorkflowRun("manual")) {
        scope.launch {
            val vars = run.extras.toMutableMap()
            // These overwrite any extras with the same keys, so an external "name" extra never
            // reaches templates as {{name}}.
            vars["name"] = workflow.name
            vars["id"] = workflow.id
            var reply = ""
            // Any exception thrown inside, including the IllegalStateExceptions below, becomes the
            // stored status text instead of escaping the coroutine.
            val status = runCatching {
                val session = AssistantChatSession.get(app)
                if (workflow.openVoice) FloatingChatLauncher.start(app, FloatingMode.WINDOW)
                val conversationId = workflow.conversationId.trim()
                if (conversationId.isNotBlank()) {
                    // Let any already-running chat request finish before this workflow
                    // borrows the same session.
                    while (session.sending) delay(40)
                    session.openConversationNow(conversationId)
                }
                // Direct mode never calls the model: the optional tool result is discarded and the
                // rendered prompt itself becomes the reply.
                if (workflow.directMessage) {
                    if (workflow.toolName.isNotBlank()) {
                        val arguments = render(workflow.toolArguments.ifBlank { "{}" }, vars)
                        tools.execute(workflow.toolName, arguments, trusted = true)
                    }
                    val rendered = render(workflow.prompt, vars).trim()
                    reply = rendered
                    vars["last_reply"] = reply
                    // The reply is only posted into a conversation when one is bound; otherwise it
                    // still goes to speech, the external task, broadcasts and the notification.
                    if (conversationId.isNotBlank() && reply.isNotBlank()) session.postLocalReply(reply)
                } else if (workflow.nodes.isNotEmpty()) {
                    reply = runNodes(workflow, vars)
                } else {
                    // The fallback path needs a bound conversation, and the check below confirms
                    // that openConversationNow actually switched the session to it.
                    if (conversationId.isBlank()) {
                        throw IllegalStateException("这条工作流没有绑定对话，打开对应聊天再说一次「打开某某就回我」")
                    }
                    if (session.conversationId != conversationId) {
                        // Do not silently send into whichever conversation happened to be active.
                        throw IllegalStateException("没找到绑定的那条对话")
                    }
                    if (workflow.toolName.isNotBlank()) {
                        val arguments = render(workflow.toolArguments.ifBlank { "{}" }, vars)
                        tools.execute(workflow.toolName, arguments, trusted = true)
                    }
                    val userHint = aiTriggerPrompt(workflow, vars)
                    // Show what triggered the workflow in the conversation before the model replies.
                    val appLabel = workflow.triggerConfig["label"].orEmpty()
                    session.postWorkflowEvent("打开了${appLabel.ifBlank { "应用" }}")
                    if (userHint.isNotBlank()) {
                        // speak is the inverse of speakReply, so the reply is voiced once, either
                        // by the session here or by AssistantTts below, never by both.
                        reply = session.sendAndAwait(userHint, speak = !workflow.speakReply, hidden = true)
                        vars["last_reply"] = reply
                    }
                }
                if (workflow.speakReply && reply.isNotBlank()) AssistantTts.speak(app, reply)
                // The reply is added as "text", replacing any "text" extra from the trigger, such
                // as the utterance in speech runs.
                if (workflow.taskerTask.isNotBlank()) fireTasker(workflow.taskerTask, vars + mapOf("text" to reply))
                broadcastResult(workflow, reply, run.source)
                notifyRan(workflow, reply)
                "ok"
            }.fold(onSuccess = { it }, onFailure = { it.message.orEmpty().ifBlank { "failed" } })
            store.markRun(workflow.id, status.take(80))
            // Arm the next occurrence of a scheduled workflow after this run.
            if (workflow.triggerType == "schedule") {
                // Re-reads the stored copy so the schedule sees the run just recorded, falling
                // back to the in-memory workflow if it was deleted meanwhile.
                WorkflowScheduler.schedule(app, store.get(workflow.id) ?: workflow)
            }
        }
    }

    suspend fun save(workflow: AssistantWorkflow): AssistantWorkflow {
        val saved = store.upsert(workflow)
        // Keep the OS schedule in lockstep with the saved definition: re-register on
        // (re)set, drop the alarm when the trigger is no longer a schedule.
        if (saved.triggerType == "schedule") WorkflowScheduler.schedule(app, saved)
        else WorkflowScheduler.cancel(app, saved.id)
        // A failed cloud push is ignored; the local save and the alarm change above stay in place.
        runCatching { store.push(repository, saved) }
        return saved
    }

    suspend fun delete(id: String) {
        store.delete(id)
        WorkflowScheduler.cancel(app, id)
        // The local delete and the alarm cancel happen first, so a failed remote delete still
        // leaves the workflow gone on this device.
        runCatching { store.pushDelete(repository, id) }
    }

    private fun AssistantWorkflow.matchesPackage(packageName: String): Boolean {
        val configured = triggerConfig["package"].orEmpty().trim()
        // A blank package config matches every app; otherwise the comparison ignores case.
        return configured.isBlank() || configured.equals(packageName, ignoreCase = true)
    }

    /**
     * Turn an app-opened automation into a user-role instruction for the active
     * conversation. The wording forbids workflow/meta commentary so the reply
     * follows the selected character's personality.
     */
    private fun aiTriggerPrompt(workflow: AssistantWorkflow, vars: Map<String, String>): String {
        // Falls back to the triggering package name when no label is configured.
        val label = workflow.triggerConfig["label"].orEmpty().ifBlank { vars["package"].orEmpty() }
        // The rendered prompt is only used as a hint, never as fixed wording.
        val hint = render(workflow.prompt, vars).trim().removePrefix("（").removeSuffix("）").trim()
        // A hint that starts with the same phrase as the header line below is dropped, so the
        // prompt does not repeat the event.
        val usableHint = hint.isNotBlank() && !hint.startsWith("打开了")
        return buildString {
            append("【工作流】打开了").append(label.ifBlank { "应用" }).append('\n')
            append("请按你的人设，像平时聊天一样直接对用户说一句。")
            if (usableHint) append("可以带上这个意思：").append(hint).append("。")
            append("不要提工作流、规则、默认文案，不要问要不要改。不要解释你为什么突然说话。")
        }
    }

    private fun AssistantWorkflow.matchesSpeech(spoken: String): Boolean {
        // Without a configured phrase, the workflow name is used as the phrase.
        val configured = triggerConfig["phrase"].orEmpty().ifBlank { name }
        if (configured.isBlank()) return false
        // Whitespace, ASCII punctuation and common full-width punctuation are removed from both
        // sides, so phrase "Good night!" matches spoken "ok, good night" as "goodnight" inside
        // "okgoodnight".
        val heard = spoken.lowercase().replace(Regex("[\\s\\p{Punct}，。！？、]+"), "")
        val phrase = configured.lowercase().replace(Regex("[\\s\\p{Punct}，。！？、]+"), "")
        return phrase.isNotBlank() && heard.contains(phrase)
    }

    // --- node chain -------------------------------------------------------

    private suspend fun runNodes(workflow: AssistantWorkflow, vars: MutableMap<String, String>): String {
        var last = ""
        var pass = true
        // After a failed condition or logic node, skipping drops exactly one following non-logic
        // node and then clears itself; logic nodes are still evaluated and can restore pass.
        var skipping = false
        for (node in workflow.nodes) {
            // Example: condition false, then tool, then prompt; the tool node is skipped and the
            // prompt node runs.
            if (skipping && node.type != "logic") { skipping = false; continue }
            when (node.type) {
                "extract" -> {
                    // The source text defaults to the last prompt reply and is rendered before
                    // extraction.
                    val from = node.config["source"].orEmpty().ifBlank { vars["last_reply"].orEmpty() }
                    last = extract(render(from, vars), node.config["mode"].orEmpty().ifBlank { "regex" },
                        node.config["expression"].orEmpty(), node.config["group"]?.toIntOrNull() ?: 1)
                    // The result is also kept in last, so it becomes the chain's return value if
                    // no later node replaces it.
                    vars[node.config["name"].orEmpty().ifBlank { "extracted" }] = last
                }
                "condition" -> {
                    val left = render(node.config["left"].orEmpty(), vars)
                    val right = render(node.config["right"].orEmpty(), vars)
                    val op = node.config["op"].orEmpty().ifBlank { "contains" }
                    // The outcome is exposed to later templates as {{condition}} with the text
                    // "true" or "false".
                    pass = compare(left, op, right); vars["condition"] = pass.toString(); skipping = !pass
                }
                "tool" -> {
                    val toolName = node.config["tool"].orEmpty().ifBlank { workflow.toolName }
                    val arguments = node.config["arguments"].orEmpty().ifBlank { workflow.toolArguments.ifBlank { "{}" } }
                    // Tool output updates last and {{last_tool}} but not {{last_reply}}, so a
                    // later speak node's default text does not include it.
                    last = tools.execute(toolName, render(arguments, vars), trusted = true); vars["last_tool"] = last
                }
                "logic" -> {
                    val value = node.config["value"].orEmpty().equals("true", true)
                    // Any op other than "or" combines with and, and the value counts as true only
                    // for "true", ignoring case.
                    pass = if (node.config["op"].orEmpty() == "or") pass || value else pass && value
                    skipping = !pass
                }
                "speak" -> {
                    val text = node.config["text"].orEmpty().ifBlank { vars["last_reply"].orEmpty() }
                    AssistantTts.speak(app, render(text, vars))
                }
                else -> {
                    // Every other node type, including unknown ones, is treated as a prompt node
                    // that falls back to the workflow prompt.
                    val prompt = render(node.config["prompt"].orEmpty().ifBlank { workflow.prompt }, vars).trim()
                    // Only this branch writes {{last_reply}}, and a blank rendered prompt leaves
                    // both last and the variable unchanged.
                    if (prompt.isNotBlank()) { last = AssistantChatSession.get(app).sendAndAwait(prompt, speak = !workflow.speakReply, hidden = true); vars["last_reply"] = last }
                }
            }
        }
        // Speak, condition and logic nodes never change last, so the result is the output of the
        // last extract, tool or prompt node that ran.
        return last
    }

    /**
     * Unknown operators behave like contains, and both contains checks ignore case.
     */
    private fun compare(left: String, op: String, right: String) = when (op.lowercase()) {
        "==", "eq", "=" -> left == right
        "!=", "ne" -> left != right
        "contains" -> left.contains(right, true)
        "not_contains" -> !left.contains(right, true)
        else -> left.contains(right, true)
    }

    private fun extract(source: String, mode: String, expression: String, group: Int): String {
        // json mode reads only a top-level key; unparsable text, a non-object root or a
        // non-primitive value yields an empty string.
        if (mode.lowercase() == "json") return runCatching {
            JsonParser.parseString(source).asJsonObject.get(expression)?.asString.orEmpty()
        }.getOrDefault("")
        if (mode.lowercase() == "sub") {
            // sub mode reuses expression as the start offset and group as a length in 20-character
            // units: start 5 and group 2 give drop 5, take 40; group 0 or below counts as 1.
            val start = expression.toIntOrNull() ?: 0
            return source.drop(start).take(group.coerceAtLeast(1) * 20)
        }
        // In regex mode, an invalid pattern throws, which fails the whole run with that message; a
        // group index past the match's groups falls back to the whole match.
        val match = Regex(expression).find(source) ?: return ""
        return match.groupValues.getOrElse(group) { match.value }
    }

    private fun render(template: String, vars: Map<String, String>): String =
        vars.entries.fold(template) { text, (key, value) -> text.replace("{{$key}}", value) }

    private fun fireTasker(taskName: String, extras: Map<String, String>) {
        app.sendBroadcast(Intent(WorkflowEngine.ACTION_TASKER_TASK).apply {
            putExtra("task_name", taskName)
            // Extras are added after task_name, so a variable named task_name replaces it.
            extras.forEach { (key, value) -> putExtra(key, value) }
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        })
    }

    private fun broadcastResult(workflow: AssistantWorkflow, reply: String, source: String) {
        // The same result is sent twice, once limited to this app's package and once as an
        // implicit broadcast any receiver can get.
        app.sendBroadcast(Intent(ACTION_RESULT).setPackage(app.packageName)
            .putExtra("workflow_id", workflow.id).putExtra("name", workflow.name)
            .putExtra("source", source).putExtra("text", reply))
        app.sendBroadcast(Intent(ACTION_RESULT)
            .putExtra("workflow_id", workflow.id).putExtra("name", workflow.name)
            .putExtra("source", source).putExtra("text", reply))
    }

    private fun notifyRan(workflow: AssistantWorkflow, reply: String) {
        // Workflows that open the voice window or send direct messages post to the
        // higher-importance channel.
        val alert = workflow.openVoice || workflow.directMessage
        val channel = if (alert) CHANNEL_ALERT else CHANNEL_ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(channel, if (alert) "工作流提醒" else "工作流",
                if (alert) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_LOW)
                .let(app.getSystemService(NotificationManager::class.java)!!::createNotificationChannel)
        }
        val open = PendingIntent.getActivity(app, 0, Intent(app, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val body = reply.ifBlank { workflow.triggerLabel() }
        val notification = NotificationCompat.Builder(app, channel)
            .setSmallIcon(R.drawable.ic_assistant_mic)
            .setContentTitle(workflow.name.ifBlank { "工作流" })
            .setContentText(body.take(80))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(500)))
            .setContentIntent(open).setAutoCancel(true)
            .setPriority(if (alert) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_LOW).build()
        // Using the id's hash as the notification id makes each new run replace the previous
        // notification from the same workflow.
        app.getSystemService(NotificationManager::class.java)!!.notify(workflow.id.hashCode(), notification)
    }

    companion object {
        const val ACTION_CHAT = "com.mz.game.action.CHAT"
        const val ACTION_TASKER = "com.mz.game.action.TASKER"
        const val ACTION_RUN_WORKFLOW = "com.mz.game.action.RUN_WORKFLOW"
        const val ACTION_TASKER_TASK = "net.dinglisch.android.tasker.ACTION_TASK"
        const val ACTION_RESULT = "com.mz.game.action.ASSISTANT_RESULT"
        private const val CHANNEL_ID = "mz_assistant_workflow"
        private const val CHANNEL_ALERT = "mz_assistant_workflow_alert"
        private val IGNORED_PACKAGES = setOf("com.android.systemui", "com.android.launcher", "com.google.android.permissioncontroller")

        @Volatile private var instance: WorkflowEngine? = null
        fun get(context: Context): WorkflowEngine =
            instance ?: synchronized(this) { instance ?: WorkflowEngine(context.applicationContext).also { instance = it } }
    }
}
