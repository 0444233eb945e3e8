package com.mz.game.feature.assistant.studio

import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.mz.game.feature.assistant.i18n.AssistantLang
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolCollapseMode
import com.mz.game.feature.assistant.ui.assistantChipColors
import kotlinx.coroutines.launch
import java.io.File

/**
 * 外观页:UI 语言、气泡、形象、TTS、工具卡片收纳模式,可随时切换。
 */
@Composable
fun AppearancePane(
    onModeChange: (ToolCollapseMode) -> Unit = {},
) {
    val context = LocalContext.current
    val store = remember { AiOnboardingStore(context) }
    val scope = rememberCoroutineScope()

    // Each field is read from the store once when the pane enters composition. Later edits update
    // the local state and persist it at the same time.
    var uiLang by remember { mutableStateOf(store.uiLanguage()) }
    var bubble by remember { mutableStateOf(store.bubbleStyle()) }
    var ttsMode by remember { mutableStateOf(store.ttsMode()) }
    var ttsUrl by remember { mutableStateOf(store.ttsHttpUrl()) }
    var fontScaleText by remember { mutableStateOf(store.fontScale().toString()) }
    var avatarPath by remember { mutableStateOf(store.avatarPath()) }
    // 工具卡片收纳模式
    var collapseMode by remember { mutableStateOf(store.toolCollapseMode()) }

    // A cancelled pick delivers a null uri, so nothing is saved and the current avatar stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            val saved = store.saveAvatarFromUri(context, uri)
            // The preview only switches when the store returns a non-blank path, so a failed copy
            // keeps the previous avatar shown.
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
            // A click updates the chip selection, persists the mode and notifies the caller in one
            // step, so the change takes effect immediately.
            ToolCollapseMode.entries.forEach { mode ->
                FilterChip(selected = collapseMode == mode,
                    onClick = { collapseMode = mode; store.saveToolCollapseMode(mode); onModeChange(mode) },
                    label = { Text(mode.label) },
                    colors = assistantChipColors())
            }
        }
        // UI 语言
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The first value of each pair is the stored language code, and the second is only the
            // chip label.
            listOf("system" to "跟随系统", "zh" to "中文", "en" to "EN", "ko" to "한국어", "es" to "ES").forEach {
                val (v, l) = it
                FilterChip(selected = uiLang == v, onClick = { uiLang = v; store.saveUiLanguage(v) },
                    label = { Text(l) },
                    colors = assistantChipColors())
            }
        }
        // 气泡风格
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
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
            FilterChip(selected = ttsMode == "system", onClick = { ttsMode = "system"; store.saveTtsMode("system") },
                label = { Text(AssistantLang.t(context, "ttsSystem")) },
                colors = assistantChipColors())
            FilterChip(selected = ttsMode == "http", onClick = { ttsMode = "http"; store.saveTtsMode("http") },
                label = { Text(AssistantLang.t(context, "ttsHttp")) },
                colors = assistantChipColors())
        }
        OutlinedTextField(
            value = ttsUrl, onValueChange = { ttsUrl = it; store.saveTtsHttpUrl(it) },
            modifier = Modifier.fillMaxWidth(), label = { Text(AssistantLang.t(context, "ttsUrl")) },
        )
        // Any MIME type is accepted so both images and videos can be chosen as the avatar.
        OutlinedButton(onClick = { picker.launch("*/*") }, modifier = Modifier.fillMaxWidth()) {
            Text(AssistantLang.t(context, "pickAvatar"))
        }
        // 已选形象预览(图片或视频循环)
        if (avatarPath.isNotBlank()) {
            val f = File(avatarPath)
            val ext = f.extension.lowercase()
            // The extension is lowercased, so "clip.MP4" also plays as video. Any other extension
            // is handed to the image loader.
            if (ext in setOf("mp4", "webm")) {
                // Looping and playback are set in the prepared listener because the MediaPlayer
                // only exists once preparation finishes.
                AndroidView(
                    factory = { ctx -> VideoView(ctx).apply { setVideoPath(f.absolutePath); setOnPreparedListener { it.isLooping = true; start() } } },
                    modifier = Modifier.height(160.dp).fillMaxWidth(),
                )
            } else {
                AsyncImage(model = f, contentDescription = "形象",
                    modifier = Modifier.height(160.dp).fillMaxWidth())
            }
        }
    }
}
