/*
 * Builds the Compose panes of an assistant studio: a capability guide list, a memory graph editor,
 * a browser agent view and an appearance settings page, plus small helpers that read or write
 * single MutableState values and list workspace files. Each pane keeps its own remembered state.
 * The appearance pane writes each setting to the onboarding store inside the same handler that
 * updates the UI state, so both change together. The memory pane fills its text from the graph
 * store once per store instance and hands its state holders to suspend helpers launched in its
 * coroutine scope. The browser pane moves the web view owned by the agent into its own layout
 * instead of creating a new one.
 */
package com.mz.game.feature.assistant.studio

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebViewClient
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.mz.game.data.remote.dto.AiMemoryNodeDto
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.browser.BrowserAgent
import com.mz.game.feature.assistant.i18n.AssistantLang
import com.mz.game.feature.assistant.memory.MemoryGraphStore
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolCollapseMode
import com.mz.game.feature.assistant.ui.AssistantGlassCard
import com.mz.game.feature.assistant.ui.AssistantPaneColumn
import com.mz.game.feature.assistant.ui.assistantChipColors
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A scrollable column that shows a guide title and one glass card per
// capability key, with each card's label looked up by key.
@Composable
fun CapabilityGuidePane() {
    // The context is passed to AssistantLang.t for the title and for every card label.
    val context = LocalContext.current
    // The list order is the card order, and each entry is also the lookup key passed to
    // AssistantLang.t, so adding a capability card means adding its key here.
    val keys = listOf(
        "ubuntu", "ssh", "editor", "browser_agent", "nodes",
        "autoglm", "graph", "tavern", "group", "avatar", "theme", "i18n", "tts",
    )
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            AssistantLang.t(context, "guide_title"),
            fontWeight = FontWeight.SemiBold,
        )
        // Draws one card per key, 13 in all, each with a label looked up from its key.
        keys.forEach { key ->
            AssistantGlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    AssistantLang.t(context, key),
                    modifier = Modifier.padding(14.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

// Memory graph editor: shows the local graph dump, lets the user add nodes and relations,
// and reports how many entries are backed up in the cloud.
@Composable
fun MemoryStudioPane(
    cloud: List<AiMemoryNodeDto>,
    repository: AiRepository,
    onReload: () -> Unit,
) {
    val context = LocalContext.current
    // The store is rebuilt only when a different repository instance arrives, and the
    // LaunchedEffect below is keyed on the store, so a new repository also triggers a fresh dump.
    val store = remember(repository) { MemoryGraphStore(repository) }
    val scope = rememberCoroutineScope()
    // Each field keeps both the holder and a delegated var. The UI reads and writes the var, while
    // the holder is passed to the suspend helpers so they can update the same state from outside
    // this function.
    val graphTextState = remember { mutableStateOf("加载中…") }
    var graphText by graphTextState
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val bodyState = remember { mutableStateOf("") }
    var body by bodyState
    val fromIdState = remember { mutableStateOf("") }
    var fromId by fromIdState
    val toIdState = remember { mutableStateOf("") }
    var toId by toIdState
    val relationState = remember { mutableStateOf("related") }
    var relation by relationState

    // Runs once per store instance and is cancelled if the pane leaves composition. Until dump()
    // returns, the initial placeholder text is shown.
    LaunchedEffect(store) { graphText = store.dump() }

    AssistantPaneColumn {
        Text("图谱记忆", fontWeight = FontWeight.SemiBold)
        Text(AssistantLang.t(context, "graph"), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(value = title, onValueChange = { title = it }, modifier = Modifier.fillMaxWidth(), label = { Text("标题") })
        OutlinedTextField(value = body, onValueChange = { body = it }, modifier = Modifier.fillMaxWidth(), label = { Text("内容") })
        // Each tap starts a separate coroutine in the pane's remembered scope, which is cancelled
        // when the pane leaves composition.
        Button(onClick = {
            scope.launch {
                // The new node's id is written into the start-ID field, so it becomes the next
                // relation's starting point.
                saveMemoryNode(repository, store, onReload, titleState, bodyState, graphTextState, fromIdState)
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("添加节点+云端") }
        // Both fields use weight(1f), so they split the row width evenly after the 8dp gap.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = fromId, onValueChange = { fromId = it }, modifier = Modifier.weight(1f), label = { Text("起点 ID") })
            OutlinedTextField(value = toId, onValueChange = { toId = it }, modifier = Modifier.weight(1f), label = { Text("终点 ID") })
        }
        OutlinedTextField(value = relation, onValueChange = { relation = it }, modifier = Modifier.fillMaxWidth(), label = { Text("关系") })
        // The relation field starts as "related", so a link can be added without typing a
        // relation.
        OutlinedButton(onClick = {
            scope.launch { linkMemoryNodes(store, fromIdState, toIdState, relationState, graphTextState) }
        }, modifier = Modifier.fillMaxWidth()) { Text("添加关系") }
        // Shows whatever the helpers last wrote to graphTextState, because graphText delegates to
        // that same holder.
        Text(graphText, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
        // The count line is hidden for an empty list, and this pane never changes the cloud list
        // itself.
        if (cloud.isNotEmpty()) {
            Text("云端备份 ${cloud.size} 条", style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Returns the holder's current value. Reading .value during composition subscribes the caller to
 * later changes.
 */
private fun readWorkspaceFileList(current: MutableState<List<File>>): List<File> {
    return current.value
}

private fun readWorkspaceFile(current: MutableState<File?>): File? {
    return current.value
}

/**
 * Plain read of the holder's current value; readWorkspaceString2 through readWorkspaceString6
 * below do the same for their own holders.
 */
private fun readWorkspaceString1(content: MutableState<String>): String {
    return content.value
}

private fun readWorkspaceString2(content: MutableState<String>): String {
    return content.value
}

private fun readWorkspaceString3(status: MutableState<String>): String {
    return status.value
}

private fun readWorkspaceString4(problems: MutableState<String>): String {
    return problems.value
}

private fun readWorkspaceString5(terminalLog: MutableState<String>): String {
    return terminalLog.value
}

private fun readWorkspaceString6(terminalStatus: MutableState<String>): String {
    return terminalStatus.value
}

// Browser agent pane: URL field with an open button above the agent's shared web view.
@Composable
fun BrowserAgentPane(url: String, onUrl: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered, so BrowserAgent.get runs only when this pane enters composition, not on every
    // recomposition.
    val agent = remember { BrowserAgent.get(context) }
    // Keyed on url, so a new url from the caller resets the field. A blank url falls back to the
    // agent's current page, and if both are blank the field starts empty.
    var urlText by remember(url) { mutableStateOf(url.ifBlank { agent.currentUrl }) }

    // Runs once on entering composition and reports the agent's existing page back to the caller.
    // Nothing is reported when the agent has no page.
    LaunchedEffect(Unit) {
        if (agent.currentUrl.isNotBlank()) {
            onUrl(agent.currentUrl)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Text(text = AssistantLang.t(context, "browser_agent"), modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = urlText,
                onValueChange = { urlText = it },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Opens the raw field text and then reports the same text to the caller. It is neither
            // trimmed nor checked here.
            Button(onClick = {
                agent.open(urlText)
                onUrl(urlText)
            }) { Text("Open") }
        }
        // The factory runs once per AndroidView instance. The update block runs after creation and
        // again on later recompositions of this call.
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = {
                agent.webView.apply {
                    // The agent's web view is shared, so detach it from any previous parent first.
                    (parent as? ViewGroup)?.removeView(agent.webView)
                    // Setting a plain WebViewClient keeps link navigation inside this web view. It
                    // also replaces any client set on the shared view elsewhere.
                    webViewClient = WebViewClient()
                }
            },
            update = {
                if (it.url != agent.currentUrl && agent.currentUrl.isNotBlank()) {
                    it.loadUrl(agent.currentUrl)
                }
            }
        )
    }
}

/**
 * 外观页:UI 语言、气泡、形象、TTS、工具卡片收纳模式,可随时切换。
 */
@Composable
fun AppearancePane(
    onModeChange: (ToolCollapseMode) -> Unit = {},
) {
    val context = LocalContext.current
    // Created once when the pane enters composition and shared by every handler below.
    val store = remember { AiOnboardingStore(context) }
    val scope = rememberCoroutineScope()

    // Each setting is read from the store only once. Every control's handler later writes its new
    // value back immediately, so reopening the pane reads the saved values.
    var uiLang by remember { mutableStateOf(store.uiLanguage()) }
    var bubble by remember { mutableStateOf(store.bubbleStyle()) }
    var ttsMode by remember { mutableStateOf(store.ttsMode()) }
    var ttsUrl by remember { mutableStateOf(store.ttsHttpUrl()) }
    // Kept as raw text so unfinished input can be edited. Only text that parses as a Float is
    // saved: "1.2" saves 1.2f, while "" or "abc" saves nothing and leaves the last valid value
    // stored.
    var fontScaleText by remember { mutableStateOf(store.fontScale().toString()) }
    var avatarPath by remember { mutableStateOf(store.avatarPath()) }
    // 工具卡片收纳模式
    var collapseMode by remember { mutableStateOf(store.toolCollapseMode()) }

    // A cancelled pick gives a null uri, and the callback returns before launching anything.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            // A blank result leaves avatarPath unchanged, so a failed save keeps the previous
            // preview.
            val saved = store.saveAvatarFromUri(context, uri)
            if (saved.isNotBlank()) avatarPath = saved
        }
    }

    // 内容过长时可滚动(语言/字号/TTS 等多行)。
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("形象 / 主题 / 语言 / TTS", fontWeight = FontWeight.SemiBold)
        Text(AssistantLang.t(context, "avatar"), style = MaterialTheme.typography.bodySmall)

        // ——— 工具卡片默认展开/收纳(可随时切换,即时生效)———
        Text("折叠工具", Modifier.padding(top = 12.dp), fontWeight = FontWeight.SemiBold)
        Text("一轮对话只占一个气泡，中途的思考与工具调用收进过程区，运行中自动展开，结束后自动收起。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        Row(
            Modifier.padding(top = 6.dp, bottom = 8.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            // One chip per enum entry, in declaration order. A tap updates the local state,
            // persists the mode and then notifies the caller, in that order.
            ToolCollapseMode.entries.forEach { mode ->
                FilterChip(selected = collapseMode == mode,
                    onClick = { collapseMode = mode; store.saveToolCollapseMode(mode); onModeChange(mode) },
                    label = { Text(mode.label) },
                    colors = assistantChipColors())
            }
        }
        // UI 语言
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The first element of each pair is the stored value and the second is the chip label.
            // A chip is selected only when uiLang equals its stored value.
            listOf("system" to "跟随系统", "zh" to "中文", "en" to "EN", "ko" to "한국어", "es" to "ES").forEach {
                val (v, l) = it
                FilterChip(selected = uiLang == v, onClick = { uiLang = v; store.saveUiLanguage(v) },
                    label = { Text(l) },
                    colors = assistantChipColors())
            }
        }
        // 气泡风格
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Same value-to-label pairing as the language row. A stored style outside these three
            // leaves no chip selected.
            listOf("violet" to "主题", "soft" to "浅", "mono" to "素").forEach {
                val (v, l) = it
                FilterChip(selected = bubble == v, onClick = { bubble = v; store.saveBubbleStyle(v) },
                    label = { Text(l) },
                    colors = assistantChipColors())
            }
        }
        OutlinedTextField(
            value = fontScaleText,
            onValueChange = { fontScaleText = it; it.toFloatOrNull()?.let { s -> store.saveFontScale(s) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(AssistantLang.t(context, "fontScale")) },
        )

        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Only the two strings "system" and "http" are offered. Any other stored mode leaves
            // both chips unselected.
            FilterChip(selected = ttsMode == "system", onClick = { ttsMode = "system"; store.saveTtsMode("system") },
                label = { Text(AssistantLang.t(context, "ttsSystem")) },
                colors = assistantChipColors())
            FilterChip(selected = ttsMode == "http", onClick = { ttsMode = "http"; store.saveTtsMode("http") },
                label = { Text(AssistantLang.t(context, "ttsHttp")) },
                colors = assistantChipColors())
        }
        // Every keystroke is persisted as typed, with no validation.
        OutlinedTextField(
            value = ttsUrl, onValueChange = { ttsUrl = it; store.saveTtsHttpUrl(it) },
            modifier = Modifier.fillMaxWidth(), label = { Text(AssistantLang.t(context, "ttsUrl")) },
        )
        OutlinedButton(onClick = { picker.launch("*/*") }, modifier = Modifier.fillMaxWidth()) {
            Text(AssistantLang.t(context, "pickAvatar"))
        }
        // 已选形象预览(图片或视频循环)
        if (avatarPath.isNotBlank()) {
            val f = File(avatarPath)
            // The extension is lowercased, so "clip.MP4" counts as mp4. Only mp4 and webm go to
            // the VideoView; anything else, such as "a.gif", goes to AsyncImage.
            val ext = f.extension.lowercase()
            if (ext in setOf("mp4", "webm")) {
                // key(avatarPath) builds a new VideoView when the path changes. Without it the
                // factory would not rerun and the old video would keep playing.
                key(avatarPath) {
                    // Looping is switched on in the prepared listener before start(), so playback
                    // begins only once the file is ready.
                    AndroidView(
                        factory = { ctx -> VideoView(ctx).apply { setVideoPath(f.absolutePath); setOnPreparedListener { it.isLooping = true; start() } } },
                        modifier = Modifier.height(160.dp).fillMaxWidth(),
                    )
                }
            } else {
                AsyncImage(model = f, contentDescription = "形象",
                    modifier = Modifier.height(160.dp).fillMaxWidth())
            }
        }
    }
}

/**
 * Each of these getters returns the current value of the holder it is given and nothing more.
 */
private fun appearanceLanguageValue(state: MutableState<String>): String = state.value

private fun appearanceBubbleStyleValue(state: MutableState<String>): String = state.value

private fun appearanceTtsModeValue(state: MutableState<String>): String = state.value

private fun appearanceTtsUrlValue(state: MutableState<String>): String = state.value

private fun appearanceSettingValueA(state: MutableState<String>): String = state.value

internal fun appearanceSettingValueB(state: MutableState<String>): String = state.value

private fun toolCollapseModeValue(state: MutableState<ToolCollapseMode>): ToolCollapseMode = state.value

// Handles the result of the appearance picker; a null uri means the pick was cancelled.
private fun appearancePicked(scope: CoroutineScope, store: AiOnboardingStore, context: Context, state: MutableState<String>, uri: Uri?) {
    // Stores the uri's string form directly in the state, unlike the picker in AppearancePane,
    // which saves through store.saveAvatarFromUri and keeps the returned path.
    if (uri != null) scope.launch { setAppearanceSettingA(state, uri.toString()) }
}

private fun appearanceToolModeSelected(mode: ToolCollapseMode, store: AiOnboardingStore, function: (ToolCollapseMode) -> Unit, state: MutableState<ToolCollapseMode>) {
    // Same order as the chip handler in AppearancePane: update the state, persist the mode, then
    // notify the caller.
    setToolCollapseMode(state,mode); store.saveToolCollapseMode(mode); function(mode)
}

private fun appearanceLanguageSelected(s: String, store: AiOnboardingStore, state: MutableState<String>) {
    // Updates the state before persisting, matching the inline language chip handler.
    setAppearanceLanguage(state,s); store.saveUiLanguage(s)
}

private fun appearanceBubbleSelected(s: String, store: AiOnboardingStore, state: MutableState<String>) {
    // Updates the state and then persists the style, like the inline bubble chip handler.
    setAppearanceBubbleStyle(state,s); store.saveBubbleStyle(s)
}

private fun appearanceTtsSystemSelected(store: AiOnboardingStore, state: MutableState<String>) {
    // Writes the same fixed "system" string that the chip's selected check compares against.
    setAppearanceTtsMode(state,"system"); store.saveTtsMode("system")
}

private fun appearanceTtsHttpSelected(store: AiOnboardingStore, state: MutableState<String>) {
    // Writes the fixed "http" string used by the chip's selected check.
    setAppearanceTtsMode(state,"http"); store.saveTtsMode("http")
}

private fun appearanceTtsUrlChanged(store: AiOnboardingStore, state: MutableState<String>, it: String) {
    // Persists each change as given, with no validation, like the inline URL field.
    setAppearanceTtsUrl(state,it); store.saveTtsHttpUrl(it)
}

// Creates the root if needed and lists up to 80 files at most four levels below it.
internal fun listFiles(root: File): List<File> {
    // walkTopDown yields the root first, and the filter drops it along with every directory.
    // maxDepth(4) counts the root as depth 0. take(80) stops at the first 80 files in walk order,
    // so with 100 files some are left off. If the root cannot be created, only the root is walked
    // and the list is empty.
    root.mkdirs(); return root.walkTopDown().maxDepth(4).filter { it != root && it.isFile }.take(80).toList()
}

/**
 * setMemoryStudioTextA through F are identical writes. Setting .value from a coroutine makes every
 * composable that reads the holder recompose.
 */
internal fun setMemoryStudioTextA(state: MutableState<String>, s: String) { state.value = s }

internal fun setMemoryStudioTextB(state: MutableState<String>, s: String) { state.value = s }

internal fun setMemoryStudioTextC(state: MutableState<String>, s: String) { state.value = s }

internal fun setMemoryStudioTextD(state: MutableState<String>, s: String) { state.value = s }

private fun setMemoryStudioTextE(state: MutableState<String>, s: String) { state.value = s }

private fun setMemoryStudioTextF(state: MutableState<String>, s: String) { state.value = s }

/**
 * Replaces the whole list; the holder sees a change only when a new value is written to it.
 */
private fun setWorkspaceFiles(state: MutableState<List<File>>, list: List<File>) { state.value = list }

/**
 * Swaps the root File held in the state; listFiles has to be called again to see the new root's
 * files.
 */
internal fun setWorkspaceRoot(state: MutableState<File>, file: File) { state.value = file }

/**
 * setWorkspaceTextA through F each overwrite one string holder with the given text.
 */
internal fun setWorkspaceTextA(state: MutableState<String>, s: String) { state.value = s }

private fun setWorkspaceTextB(state: MutableState<String>, s: String) { state.value = s }

private fun setWorkspaceTextC(state: MutableState<String>, s: String) { state.value = s }

private fun setWorkspaceTextD(state: MutableState<String>, s: String) { state.value = s }

private fun setWorkspaceTextE(state: MutableState<String>, s: String) { state.value = s }

internal fun setWorkspaceTextF(state: MutableState<String>, s: String) { state.value = s }

/**
 * Overwrites the held URL string as given.
 */
private fun setBrowserUrl(state: MutableState<String>, s: String) { state.value = s }

private fun setAppearanceLanguage(state: MutableState<String>, s: String) { state.value = s }

private fun setAppearanceBubbleStyle(state: MutableState<String>, s: String) { state.value = s }

private fun setAppearanceTtsMode(state: MutableState<String>, s: String) { state.value = s }

private fun setAppearanceTtsUrl(state: MutableState<String>, s: String) { state.value = s }

private fun setAppearanceSettingA(state: MutableState<String>, s: String) { state.value = s }

internal fun setAppearanceSettingB(state: MutableState<String>, s: String) { state.value = s }

/**
 * Sets the selected collapse mode only. Persisting and notifying the caller are left to
 * appearanceToolModeSelected.
 */
private fun setToolCollapseMode(state: MutableState<ToolCollapseMode>, mode: ToolCollapseMode) { state.value = mode }
