/*
 * Lays out the chat input area as a column, with a horizontally scrolling strip of attachment
 * chips above the input row. This function holds no state of its own. Every launcher, state holder
 * and callback it receives goes straight through to ChatInputBarRowContent, and the caller owns
 * menuOpen, cameraFile, pendingPermission and listening. Removing a chip does not change the list
 * in place: it sends a new list through onAttachmentsChange.
 */
package com.mz.game.feature.assistant

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.feature.assistant.media.PendingAttachment
import com.mz.game.feature.assistant.media.VoiceSpeech
import java.io.File

@Composable
@Suppress("LongParameterList", "LongMethod")
internal fun ChatInputBarContent(
    attachments: List<PendingAttachment>,
    onAttachmentsChange: (List<PendingAttachment>) -> Unit,
    input: String,
    enabled: Boolean,
    sending: Boolean,
    voice: VoiceSpeech,
    onOpenFloatingVoice: () -> Unit,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onSend: () -> Unit,
    canSend: Boolean,
    menuOpen: MutableState<Boolean>,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    audioPicker: ManagedActivityResultLauncher<String, Uri?>,
    cameraFile: MutableState<File?>,
    pendingPermission: MutableState<String?>,
    onInput: (String) -> Unit,
    listening: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // With no attachments the strip is left out, so the column holds only the input row and
        // spacedBy adds no gap above it.
        if (attachments.isNotEmpty()) {
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Removal filters by id, so every entry with that id is dropped; for example,
                // removing b from [a, b, c] reports [a, c].
                attachments.forEach { att ->
                    AttachmentChip(att, onRemove = { onAttachmentsChange(attachments.filter { it.id != att.id }) })
                }
            }
        }
        // Setting the minimum interactive size to zero lets Material3 controls in the row measure
        // at their own size instead of being padded to the default touch target.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            // Arguments are positional, so they must follow ChatInputBarRowContent's parameter
            // order; here input comes first, unlike this function's own list.
            ChatInputBarRowContent(
                input, attachments, enabled, sending, voice, onOpenFloatingVoice, context, permissionLauncher,
                onSend, canSend, menuOpen, imagePicker, cameraLauncher, audioPicker, cameraFile, pendingPermission,
                onInput, listening,
            )
        }
    }
}
