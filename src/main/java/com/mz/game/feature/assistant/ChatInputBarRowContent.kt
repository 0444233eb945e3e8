/*
 * Draws a chat input row with an attachment menu, a text field, and a button that is either a mic
 * or send. The text, the attachment list and the sending state all come from the caller, and every
 * change is reported back through callbacks. Image, camera and audio picks go through
 * activity-result launchers and come back to the caller as a Uri or a file path, which is null
 * when the pick fails or is cancelled. Camera and mic permission requests share one launcher, so a
 * tag is stored before each request and read when the result arrives.
 */
package com.mz.game.feature.assistant

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.TakePicture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Surface
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.mz.game.feature.assistant.media.PendingAttachment
import com.mz.game.feature.assistant.media.VoiceSpeech
import java.io.File

/**
 * Shows a mic button when the text is blank and there are no attachments, and a send button
 * otherwise. When onOpenFloatingVoice is given, the mic hands voice input to that callback and
 * never calls voice.start() itself.
 */
@Composable
fun ChatInputBar(
    input: String,
    onInput: (String) -> Unit,
    attachments: List<PendingAttachment>,
    onAttachImage: (Uri?) -> Unit,
    onAttachCameraPath: (String?) -> Unit,
    onAttachAudio: (Uri?) -> Unit,
    sending: Boolean,
    enabled: Boolean,
    onSend: () -> Unit,
    voice: VoiceSpeech,
    onOpenFloatingVoice: (() -> Unit)? = null,
    toolbarContent: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    // Whether the attachment dropdown is expanded. Menu items set it back to false before they
    // launch anything.
    val menuOpen = remember { mutableStateOf(false) }
    // The target file for a camera capture. It is read back in the TakePicture result, so it must
    // hold the file that was passed to that capture.
    val cameraFile = remember { mutableStateOf<File?>(null) }
    // Which request the shared permission launcher is serving: "camera", "mic", or null when none
    // is pending.
    val pendingPermission = remember { mutableStateOf<String?>(null) }

    // The Uri is null if the user cancels, and it is passed on unchanged, so onAttachImage has to
    // handle null.
    val imagePicker = rememberLauncherForActivityResult(
        PickVisualMedia(),
    ) { uri ->
        onAttachImage(uri)
    }

    // A failed or cancelled capture reports null instead of a path. This keeps a file that was
    // made but never filled from being attached.
    val cameraLauncher = rememberLauncherForActivityResult(
        TakePicture(),
    ) { success ->
        onAttachCameraPath(if (success) cameraFile.value?.absolutePath else null)
    }

    // Sends a granted permission on to the action its tag names. A denial, or a tag that matches
    // nothing, does nothing.
    val permissionLauncher = rememberLauncherForActivityResult(
        RequestPermission(),
    ) { granted ->
        when (pendingPermission.value) {
            "camera" ->
                if (granted) launchCameraCapture(context, cameraLauncher, cameraFile)
            "mic" ->
                if (granted && onOpenFloatingVoice == null) voice.start()
        }
        // The tag is cleared after every result, so a later result can't act on an old request.
        pendingPermission.value = null
    }

    // Picks any content that matches the MIME filter given at launch. A cancel yields null, which
    // is passed on.
    val audioPicker = rememberLauncherForActivityResult(
        GetContent(),
    ) { uri ->
        onAttachAudio(uri)
    }

    // Runs the action right away when the permission is held, otherwise remembers the tag and asks for it.
    fun requestThen(permission: String, tag: String, action: () -> Unit) {
        // The permission is checked at tap time, so a grant made earlier in system settings skips
        // the dialog.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            // The tag must be set before launch, because the result callback reads it to decide
            // what to run.
            pendingPermission.value = tag
            permissionLauncher.launch(permission)
        }
    }

    // Drives three things: the placeholder text, the mic button colours, and whether a tap stops
    // or starts voice.
    val listening by voice.listening.collectAsState()
    // For example, input "  " with one attachment, enabled and not sending, gives true. Input "hi"
    // while sending gives false.
    val canSend = (input.isNotBlank() || attachments.isNotEmpty()) && enabled && !sending

    Column {
        // Optional caller content is placed above the input row.
        toolbarContent?.invoke()
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The Box anchors the dropdown to the add button.
            Box {

                FilledTonalIconButton(
                    onClick = { menuOpen.value = true },
                    modifier = Modifier.size(36.dp),
                    enabled = enabled && !sending,
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "添加附件",
                        modifier = Modifier.size(18.dp),
                    )
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                ) {
                    DropdownMenuItem(
                        text = { Text("添加图片") },
                        leadingIcon = {
                            Icon(Icons.Default.Image, contentDescription = null, modifier = Modifier.size(18.dp))
                        },
                        onClick = {
                            menuOpen.value = false
                            imagePicker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("拍照") },
                        leadingIcon = {
                            Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
                        },
                        onClick = {
                            menuOpen.value = false
                            requestThen(
                                permission = Manifest.permission.CAMERA,
                                tag = "camera",
                            ) {
                                launchCameraCapture(context, cameraLauncher, cameraFile)
                            }
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("添加录音") },
                        leadingIcon = {
                            Icon(Icons.Default.AudioFile, contentDescription = null, modifier = Modifier.size(18.dp))
                        },
                        onClick = {
                            menuOpen.value = false
                            audioPicker.launch("audio/*")
                        },
                    )
                }
            }

            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.8f),
            ) {
                // The height is held between 36 and 160 dp, so the field grows with its text up to
                // that limit.
                BasicTextField(
                    value = input,
                    onValueChange = onInput,
                    enabled = enabled && !sending,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 36.dp, max = 160.dp),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                    ),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField ->
                        Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                            // The placeholder uses isEmpty, not isBlank, so typed spaces hide it.
                            // When several cases hold, the disabled text wins over the listening
                            // text.
                            if (input.isEmpty()) {
                                Text(
                                    text = when {
                                        !enabled -> "请先添加 API 配置"
                                        listening -> "正在聆听…"
                                        else -> "输入指令或问题..."
                                    },
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // The inner field is drawn after the placeholder, so the cursor and
                            // text sit on top of it.
                            innerTextField()
                        }
                    },
                )
            }

            // Whitespace-only input with no attachments still shows the mic. So when the send
            // button appears, canSend reduces to enabled && !sending.
            if (input.isBlank() && attachments.isEmpty()) {
                FilledIconButton(
                    onClick = {
                        if (listening) {
                            voice.stop()
                        } else if (onOpenFloatingVoice != null) {
                            onOpenFloatingVoice()
                        } else {
                            // The mic tag tells the permission result to start voice once access
                            // is granted.
                            requestThen(
                                permission = Manifest.permission.RECORD_AUDIO,
                                tag = "mic",
                            ) { voice.start() }
                        }
                    },
                    modifier = Modifier.size(36.dp),
                    enabled = enabled && !sending,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = if (listening) {
                            // Error colours mark an active session, in which a tap stops
                            // listening.
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        contentColor = if (listening) {
                            MaterialTheme.colorScheme.onError
                        } else {
                            MaterialTheme.colorScheme.onPrimary
                        },
                    ),
                ) {
                    Icon(
                        imageVector = Icons.Default.Mic,
                        contentDescription = "麦克风",
                        modifier = Modifier.size(18.dp),
                    )
                }
            } else {
                // onSend is passed straight through, so clearing the input and attachments after a
                // send is left to the caller.
                FilledIconButton(
                    onClick = onSend,
                    modifier = Modifier.size(36.dp),
                    enabled = canSend,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) {
                    Icon(
                        imageVector = Icons.Default.Send,
                        contentDescription = "发送",
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}
