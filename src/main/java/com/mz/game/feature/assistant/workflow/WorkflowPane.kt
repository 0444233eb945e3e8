/*
 * Compose screen for listing and editing assistant workflows held in the engine's store.
 * WorkflowPane keeps the loaded list and the workflow being edited as remembered state. When an
 * edit target is set, it shows WorkflowEditor in place of the list. The editor seeds local fields
 * once from that workflow and, on save, turns them into a trigger config map for the chosen
 * trigger type and an ordered list of steps. Save, toggle and delete run in the pane's coroutine
 * scope with the list state passed along, and reloadWorkflows rereads the store into that state.
 */
package com.mz.game.feature.assistant.workflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.ui.AssistantGlassCard
import com.mz.game.feature.assistant.ui.AssistantPaneColumn
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Shows either the editor or the workflow list, never both: a non-null editing value takes over
 * the whole pane. The list state starts from a synchronous read of the store and is read once more
 * when the effect first runs.
 */
@Composable
fun WorkflowPane() {
    val ctx = LocalContext.current
    // remember keeps one engine instance across recompositions instead of calling get on each one.
    val engine = remember { WorkflowEngine.get(ctx) }
    val scope = rememberCoroutineScope()
    // Holds a snapshot from all(), so the list only changes when this state is reassigned.
    val items = remember { mutableStateOf(engine.store.all()) }
    // Null shows the list; a workflow here opens the editor, either a fresh draft from the new
    // button or an existing item.
    val editing = remember { mutableStateOf<AssistantWorkflow?>(null) }

    fun reload() = reloadWorkflows(engine, items)
    // Keyed on Unit, so it runs once when the pane enters composition, not on each recomposition.
    LaunchedEffect(Unit) { reload() }

    // The save lambda does not clear editing itself; it hands editing to saveWorkflow along with
    // items, whereas cancel sets it to null right here.
    editing.value?.let { wf ->
        WorkflowEditor(wf, onCancel = { editing.value = null }, onSave = {
            scope.launch { saveWorkflow(engine, it, items, editing) }
        })
        // Returning early keeps the list out of composition while the editor is open.
        return
    }

    AssistantPaneColumn {
        Text("工作流", fontWeight = FontWeight.SemiBold)
        Text("直接跟助手说「打开抖音就回我」就能设好，会绑当前这条对话。打开应用时只在这条里回，不会朗读。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        // A new draft gets a random UUID id and an empty prompt. It is only opened in the editor,
        // not written to the store here, so cancelling leaves nothing behind.
        Button(onClick = { editing.value = AssistantWorkflow(id = UUID.randomUUID().toString(), name = "新工作流", prompt = ""); }, modifier = Modifier.fillMaxWidth()) { Text("新建工作流") }
        Spacer(Modifier.height(12.dp))
        if (items.value.isEmpty()) Text("还没有工作流。在要接着聊的那条对话里说「打开抖音就回我」就行。")
        items.value.forEach { wf ->
            AssistantGlassCard(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(wf.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // The switch shows wf.enabled from the loaded snapshot; the new value is
                        // passed to enableWorkflow in the pane scope.
                        Switch(checked = wf.enabled, onCheckedChange = { scope.launch { enableWorkflow(engine, wf, it, items) } })
                    }
                    // Summarises the trigger from triggerConfig. For app_open, the stored label is
                    // preferred, and the package name is used when the label is missing or blank.
                    // Unknown types show the raw type string.
                    Text(when (wf.triggerType) {
                        "manual" -> "手动触发"
                        "schedule" -> "定时：${wf.triggerConfig["schedule_type"]}"
                        "app_open" -> "打开/萌宅：${wf.triggerConfig["label"].orEmpty().ifBlank { wf.triggerConfig["package"].orEmpty() }}"
                        "intent" -> "Intent/广播"
                        "speech" -> "语音：${wf.triggerConfig["phrase"].orEmpty()}"
                        "tasker" -> "Tasker 工程触发"
                        else -> wf.triggerType
                    }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // Hidden while lastStatus is blank; long statuses are cut to two lines.
                    if (wf.lastStatus.isNotBlank()) Text("最近：${wf.lastStatus}", style = MaterialTheme.typography.bodySmall, maxLines = 2)
                    Row {
                        // Runs the workflow with a manual WorkflowRun inside the click handler,
                        // unlike toggle and delete, and then rereads the store right away.
                        Button(onClick = { engine.run(wf, WorkflowRun("manual")); reload() }) { Text("试运行") }
                        Spacer(Modifier.width(8.dp))
                        // Opens the editor on the listed item; the editor saves a copy, so the
                        // list entry is untouched until the store is reread.
                        Button(onClick = { editing.value = wf }) { Text("编辑") }
                        Spacer(Modifier.width(8.dp))
                        Button(onClick = { scope.launch { deleteWorkflow(engine, wf, items) } }) { Text("删除") }
                    }
                }
            }
        }
    }
}

/**
 * Every field uses remember without keys, so it is seeded once from wf when the editor enters
 * composition. Save rebuilds the workflow with copy, which keeps the id and any field not edited
 * here.
 */
@Composable
private fun WorkflowEditor(wf: AssistantWorkflow, onCancel: () -> Unit, onSave: (AssistantWorkflow) -> Unit) {
    var name by remember { mutableStateOf(wf.name) }
    var triggerType by remember { mutableStateOf(wf.triggerType) }
    var prompt by remember { mutableStateOf(wf.prompt) }
    var speakReply by remember { mutableStateOf(wf.speakReply) }
    var openVoice by remember { mutableStateOf(wf.openVoice) }
    var direct by remember { mutableStateOf(wf.directMessage) }
    var enabled by remember { mutableStateOf(wf.enabled) }
    // Mutable copy of the incoming trigger config that is only read: it seeds the fields below and
    // supplies the label that app_open keeps on save.
    val config = remember { wf.triggerConfig.toMutableMap() }
    var pkg by remember { mutableStateOf(config["package"].orEmpty()) }
    // Only the exact string "true" turns cold start on; a missing or any other value gives false.
    var coldStart by remember { mutableStateOf(config["cold_start"] == "true") }
    var phrase by remember { mutableStateOf(config["phrase"].orEmpty()) }
    var scheduleType by remember { mutableStateOf(config["schedule_type"].orEmpty().ifBlank { "cron" }) }
    // The stored interval is in milliseconds and is shown in whole minutes: 1800000 becomes 30,
    // 90000 truncates to 1, and a missing or unparsable value gives 15.
    var intervalMinutes by remember { mutableStateOf(((config["interval_ms"]?.toLongOrNull() ?: (15 * 60_000L)) / 60_000).toString()) }
    // The defaults of 9 and 0 match those the save step uses when it builds a cron expression from
    // hour and minute.
    var hour by remember { mutableStateOf(config["hour"].orEmpty().ifBlank { "9" }) }
    var minute by remember { mutableStateOf(config["minute"].orEmpty().ifBlank { "0" }) }
    var cron by remember { mutableStateOf(config["cron_expression"].orEmpty()) }
    var specific by remember { mutableStateOf(config["specific_time"].orEmpty()) }
    var toolName by remember { mutableStateOf(wf.toolName) }
    var toolArgs by remember { mutableStateOf(wf.toolArguments) }
    var taskerTask by remember { mutableStateOf(wf.taskerTask) }
    // Only the first condition step and the first extract step are read. Because save rebuilds
    // nodes from these fields, any further steps of those types are not carried over.
    val conditionStep = wf.nodes.firstOrNull { it.type == "condition" }
    var conditionLeft by remember { mutableStateOf(conditionStep?.config?.get("left").orEmpty()) }
    var conditionRight by remember { mutableStateOf(conditionStep?.config?.get("right").orEmpty()) }
    val extractStep = wf.nodes.firstOrNull { it.type == "extract" }
    var extractExpr by remember { mutableStateOf(extractStep?.config?.get("expression").orEmpty()) }
    // A blank name defaults to "extracted", the same fallback save applies.
    var extractName by remember { mutableStateOf(extractStep?.config?.get("name").orEmpty().ifBlank { "extracted" }) }
    val context = LocalContext.current
    // The session is read only by the bind button below, at the moment it is pressed.
    val session = remember { AssistantChatSession.get(context) }
    var conversationId by remember { mutableStateOf(wf.conversationId) }
    var conversationTitle by remember { mutableStateOf(wf.conversationTitle) }
    var characterId by remember { mutableStateOf(wf.characterId) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("编辑工作流", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // A blank name is replaced on save by the first 20 characters of the prompt, or by a fixed
        // default if the prompt is blank too.
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("名称") })
        Spacer(Modifier.height(8.dp))
        Text("触发方式", style = MaterialTheme.typography.labelLarge)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // triggerOptions is split into a row of three chips and a row with the rest, so its
            // order decides the row each type lands in.
            triggerOptions.take(3).forEach { option -> FilterChip(triggerType == option.type, { triggerType = option.type }, label = { Text(option.label) }) }
        }
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            triggerOptions.drop(3).forEach { option -> FilterChip(triggerType == option.type, { triggerType = option.type }, label = { Text(option.label) }) }
        }
        Spacer(Modifier.height(8.dp))
        // Only the fields for the selected trigger are shown, and manual has none. Values typed
        // under another type stay in local state but are saved only for the type selected at save
        // time.
        when (triggerType) {
            "speech" -> OutlinedTextField(phrase, { phrase = it }, Modifier.fillMaxWidth(), label = { Text("语音口令") })
            "schedule" -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(scheduleType == "cron", { scheduleType = "cron" }, label = { Text("Cron") })
                    FilterChip(scheduleType == "interval", { scheduleType = "interval" }, label = { Text("间隔") })
                    FilterChip(scheduleType == "specific_time", { scheduleType = "specific_time" }, label = { Text("指定时间") })
                }
                // Any schedule type other than interval or specific_time, including cron, shows
                // the hour, minute and cron fields.
                if (scheduleType == "interval") {
                    OutlinedTextField(intervalMinutes, { intervalMinutes = it }, Modifier.fillMaxWidth(), label = { Text("间隔（分钟）") })
                } else if (scheduleType == "specific_time") {
                    OutlinedTextField(specific, { specific = it }, Modifier.fillMaxWidth(), label = { Text("指定时间") })
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(hour, { hour = it }, Modifier.weight(1f), label = { Text("时") })
                        OutlinedTextField(minute, { minute = it }, Modifier.weight(1f), label = { Text("分") })
                    }
                    OutlinedTextField(cron, { cron = it }, Modifier.fillMaxWidth(), label = { Text("Cron 表达式") })
                }
            }
            "app_open" -> {
                OutlinedTextField(pkg, { pkg = it }, Modifier.fillMaxWidth(), label = { Text("应用包名") })
                Row(verticalAlignment = Alignment.CenterVertically) { Text("冷启动萌宅时执行", Modifier.weight(1f)); Switch(coldStart, { coldStart = it }) }
            }
            "intent", "tasker" -> Text("外部调用：\nIntent/广播 com.mz.game.action.RUN_WORKFLOW\n聊天 com.mz.game.action.CHAT extra text\nTasker com.mz.game.action.TASKER\n结果广播 com.mz.game.action.ASSISTANT_RESULT", style = MaterialTheme.typography.bodySmall)
        }
        // The label switches with the direct flag, because in direct mode the prompt is the text
        // to say rather than a prompt for the conversation.
        Spacer(Modifier.height(8.dp)); OutlinedTextField(prompt, { prompt = it }, Modifier.fillMaxWidth(), label = { Text(if (direct) "触发时要说的话" else "发给这条对话的提示，可用 {{package}}") }, minLines = 3)
        // Disabled, so the change handler never runs. It shows the title, or the raw id when no
        // title is set, and only the button below changes the binding.
        OutlinedTextField(conversationTitle.ifBlank { conversationId }, { conversationTitle = it }, Modifier.fillMaxWidth(), enabled = false, label = { Text("绑定对话") })
        // Binds to the session's current conversation. The title comes from the matching
        // conversation, then the bound character's name, then a fixed default. characterId becomes
        // the session's bound character, or an empty string.
        TextButton(onClick = { conversationId = session.conversationId.orEmpty(); conversationTitle = session.conversations.firstOrNull { it.id == conversationId }?.title ?: session.boundCharacter?.name.orEmpty().ifBlank { "当前对话" }; characterId = session.boundCharacterId.orEmpty() }) {
            Text(if (conversationId.isBlank()) "绑当前这条对话" else "改绑当前这条对话")
        }

        OutlinedTextField(toolName, { toolName = it }, Modifier.fillMaxWidth(), label = { Text("工具名") })
        // The argument field is hidden while the tool name is blank, yet toolArgs is still saved
        // as it stands.
        if (toolName.isNotBlank()) OutlinedTextField(toolArgs, { toolArgs = it }, Modifier.fillMaxWidth(), label = { Text("工具参数") })
        OutlinedTextField(taskerTask, { taskerTask = it }, Modifier.fillMaxWidth(), label = { Text("Tasker 任务") })
        // On save, steps are appended in a fixed order: condition (always with op contains), tool,
        // chat from the prompt, then extract in regex mode. Each is added only when its key field
        // is non-blank, so a condition always comes first when present.
        Text("节点步骤：条件不成立会跳过下一步；提取把回复里的片段存成 {{变量}}", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(conditionLeft, { conditionLeft = it }, Modifier.fillMaxWidth(), label = { Text("条件左值") })
        OutlinedTextField(conditionRight, { conditionRight = it }, Modifier.fillMaxWidth(), label = { Text("包含内容") })
        OutlinedTextField(extractExpr, { extractExpr = it }, Modifier.fillMaxWidth(), label = { Text("提取正则") })
        OutlinedTextField(extractName, { extractName = it }, Modifier.fillMaxWidth(), label = { Text("变量名") })
        Row(verticalAlignment = Alignment.CenterVertically) { Text("执行后朗读回复", Modifier.weight(1f)); Switch(speakReply, { speakReply = it }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("触发时跳出小窗", Modifier.weight(1f)); Switch(openVoice, { openVoice = it }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("只念这句话，不再问助手", Modifier.weight(1f)); Switch(direct, { direct = it }) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text("启用", Modifier.weight(1f)); Switch(enabled, { enabled = it }) }
        Spacer(Modifier.height(12.dp))
        // triggerConfig starts empty and is filled only for app_open, schedule or speech, so other
        // types save an empty map. For schedule, a minutes value of 0 is raised to 1 and an
        // unparsable one becomes 15, giving 60000 or 900000 ms. A blank cron is built from minute
        // and hour, so 5 and 7 give "5 7 * * *", with 0 and 9 used for non-numbers.
        Button(onClick = {
            val triggerConfig = mutableMapOf<String, String>()
            when (triggerType) {
                "app_open" -> { triggerConfig["package"] = pkg.trim(); triggerConfig["label"] = config["label"].orEmpty(); triggerConfig["cold_start"] = coldStart.toString() }
                "schedule" -> { triggerConfig["schedule_type"] = scheduleType; triggerConfig["enabled"] = "true"; triggerConfig["repeat"] = "true"; triggerConfig["interval_ms"] = (intervalMinutes.toLongOrNull()?.coerceAtLeast(1L) ?: 15L).times(60_000L).toString(); triggerConfig["hour"] = hour; triggerConfig["minute"] = minute; triggerConfig["cron_expression"] = cron.ifBlank { "${minute.toIntOrNull() ?: 0} ${hour.toIntOrNull() ?: 9} * * *" }; triggerConfig["specific_time"] = specific }
                "speech" -> triggerConfig["phrase"] = phrase
            }
            val nodes = mutableListOf<WorkflowStep>()
            if (conditionLeft.isNotBlank()) nodes += WorkflowStep(type = "condition", config = mutableMapOf("left" to conditionLeft, "op" to "contains", "right" to conditionRight))
            if (toolName.isNotBlank()) nodes += WorkflowStep(type = "tool", config = mutableMapOf("tool" to toolName.trim(), "arguments" to toolArgs))
            if (prompt.isNotBlank()) nodes += WorkflowStep(type = "chat", config = mutableMapOf("prompt" to prompt))
            if (extractExpr.isNotBlank()) nodes += WorkflowStep(type = "extract", config = mutableMapOf("expression" to extractExpr, "name" to extractName.ifBlank { "extracted" }, "mode" to "regex"))
            onSave(wf.copy(name = name.ifBlank { prompt.take(20).ifBlank { "工作流" } }, enabled = enabled, triggerType = triggerType, triggerConfig = triggerConfig, prompt = prompt, speakReply = speakReply, openVoice = openVoice, directMessage = direct, conversationId = conversationId, conversationTitle = conversationTitle, characterId = characterId, toolName = toolName.trim(), toolArguments = toolArgs, taskerTask = taskerTask.trim(), nodes = nodes, updatedAt = System.currentTimeMillis()))
        }, Modifier.fillMaxWidth()) { Text("保存") }
        // Cancel discards all local edits, since onSave is never called.
        OutlinedButton(onCancel, Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("取消") }
    }
}

/** Reads the stored workflows into [items] (after a save, switch or delete). */
internal fun reloadWorkflows(engine: WorkflowEngine, items: MutableState<List<AssistantWorkflow>>) {
    items.value = engine.store.all()
}

/**
 * Pairs a trigger type string, as stored in triggerType and matched by the when blocks above, with
 * its chip label.
 */
private data class TriggerOption(val type: String, val label: String)
/**
 * A type listed here without a matching branch elsewhere shows its raw name in the list and no
 * extra fields in the editor.
 */
private val triggerOptions = listOf(
    TriggerOption("manual", "手动"),
    TriggerOption("schedule", "定时"),
    TriggerOption("app_open", "打开应用"),
    TriggerOption("intent", "Intent"),
    TriggerOption("tasker", "Tasker"),
    TriggerOption("speech", "语音"),
)
