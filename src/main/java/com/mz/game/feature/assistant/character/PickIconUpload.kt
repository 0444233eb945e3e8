/*
 * Uploads a user-picked image as a market draft's icon: the image is prepared on the IO
 * dispatcher, then sent through the session repository, and the outcome updates shared Compose
 * state.
 */
package com.mz.game.feature.assistant.character

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.media.AttachmentIo
import com.mz.game.utils.ImageUploadPreparer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 读 [uri] → 后台 prepare → 上传，成功用返回的草稿更新列表和详情，失败写入错误提示. */
internal suspend fun uploadPickedIcon(
    session: AssistantChatSession,
    target: AiMarketDraftDto,
    context: Context,
    uri: Uri,
    errorState: MutableState<String?>,
    drafts: SnapshotStateList<AiMarketDraftDto>,
    detailState: MutableState<AiMarketDraftDto?>,
) {
    // Preparation runs on Dispatchers.IO; a null result skips the upload and sets the
    // unreadable-image message instead.
    val prepared = withContext(Dispatchers.IO) {
        ImageUploadPreparer.prepareCharacterAvatar(context, uri, "ai_draft_")
    } ?: run {
        errorState.value = "这张图读不出来，换一张试试"
        return
    }
    // On failure the exception message goes to errorState, with a generic upload-failed text used
    // when the message is null.
    session.repository.uploadMarketDraftIcon(
        target.id,
        prepared.file,
        AttachmentIo.guessImageMime(prepared.file.name),
        prepared.file.name,
    ).onSuccess { updated -> applyDraft(drafts, detailState, updated) }
        .onFailure { errorState.value = it.message ?: "图标上传失败" }
}
