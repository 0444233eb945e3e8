package com.mz.game.feature.assistant

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.mz.game.feature.assistant.media.AttachmentIo
import com.mz.game.feature.assistant.media.MediaKind
import com.mz.game.feature.assistant.media.PendingAttachment
import com.mz.game.feature.assistant.media.VoiceSpeech
import com.mz.game.feature.assistant.ui.AssistantShapes
import java.io.File

/**
 * 助手页的输入栏：选图、拍照、选音频得到的 Uri 或文件落地成 [PendingAttachment]
 * （[AttachmentIo.copyUri]），附件以小条显示在输入行上方；自带一个语音识别实例，
 * 麦克风键交给 [onLaunchFloating] 打开语音全屏。
 */
@Composable
internal fun ChatInputBar(
    input: String,
    sending: Boolean,
    canSend: Boolean,
    attachments: List<PendingAttachment>,
    onAttachmentsChange: (List<PendingAttachment>) -> Unit,
    onAttachError: (String) -> Unit,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onLaunchFloating: () -> Unit,
) {
    val context = LocalContext.current
    val voice = remember {
        VoiceSpeech(context, onPartial = onInputChange, onFinal = onInputChange, onError = onAttachError, onListeningChange = {})
    }
    DisposableEffect(voice) { VoiceStopper(voice) }
    // A failed copy becomes the attach error banner instead of an attachment.
    fun attach(kind: MediaKind, copy: () -> File) {
        runCatching {
            val file = copy()
            val mime = if (kind == MediaKind.IMAGE) AttachmentIo.guessImageMime(file.name) else AttachmentIo.guessAudioMime(file.name)
            PendingAttachment(kind = kind, file = file, mimeType = mime, displayName = file.name)
        }.onSuccess { onAttachmentsChange(attachments + it) }
            .onFailure { onAttachError(it.message ?: "附件读取失败") }
    }
    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
        ChatInputBar(
            input = input,
            onInput = onInputChange,
            attachments = attachments,
            onAttachImage = { uri -> uri?.let { attach(MediaKind.IMAGE) { AttachmentIo.copyUri(context, it, "img", "image.jpg") } } },
            onAttachCameraPath = { path -> path?.let { attach(MediaKind.IMAGE) { File(it) } } },
            onAttachAudio = { uri -> uri?.let { attach(MediaKind.AUDIO) { AttachmentIo.copyUri(context, it, "audio", "audio.mp3") } } },
            sending = sending,
            enabled = canSend,
            onSend = onSend,
            voice = voice,
            onOpenFloatingVoice = onLaunchFloating,
            toolbarContent = if (attachments.isEmpty()) null else {
                {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        attachments.forEach { att ->
                            AttachmentChip(att, onRemove = { onAttachmentsChange(attachments.filter { it.id != att.id }) })
                        }
                    }
                }
            },
        )
    }
}

/** 一个待发送附件：类型图标、文件名和移除键。 */
@Composable
internal fun AttachmentChip(attachment: PendingAttachment, onRemove: () -> Unit) {
    Surface(shape = AssistantShapes.pill, color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (attachment.kind == MediaKind.IMAGE) Icons.Filled.Image else Icons.Filled.AudioFile,
                contentDescription = null, modifier = Modifier.size(16.dp),
            )
            Text(
                attachment.displayName, style = MaterialTheme.typography.labelMedium, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 4.dp).widthIn(max = 140.dp),
            )
            IconButton(onClick = onRemove, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "移除附件", modifier = Modifier.size(14.dp))
            }
        }
    }
}

/**
 * 拍照：在缓存里准备一个 jpg（[AttachmentIo.cameraFile]），记进 [cameraFile] 后经 FileProvider 交给相机。
 */
internal fun launchCameraCapture(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraFile: MutableState<File?>,
) {
    val file = AttachmentIo.cameraFile(context)
    cameraFile.value = file
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    launcher.launch(uri)
}
