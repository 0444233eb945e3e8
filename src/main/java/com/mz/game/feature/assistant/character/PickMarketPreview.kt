/*
 * Uploads a picked image as a market card's preview. The image is prepared off the main thread,
 * then uploaded under the target's id, and the returned card is pushed into cards, detail and
 * editing through applyCard. Either a failed read or a failed upload sets error.
 */
package com.mz.game.feature.assistant.character

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.media.AttachmentIo
import com.mz.game.utils.ImageUploadPreparer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把相册里选中的图经 [ImageUploadPreparer.prepareMarketPreview] 校验、压缩后上传为人设市场卡片预览图。
 *
 * 成功后把新 [AiMarketCardDto] 通过 [applyCard] 同步刷新 cards / detail / editing；
 * 读图或上传失败时写入 [error]。
 */
suspend fun pickMarketPreview(
    session: AssistantChatSession,
    target: AiMarketCardDto,
    context: Context,
    uri: Uri,
    error: MutableState<String?>,
    cards: SnapshotStateList<AiMarketCardDto>,
    detail: MutableState<AiMarketCardDto?>,
    editing: MutableState<AiMarketCardDto?>
) {
    // Preparing reads and compresses the image, so it runs on the IO dispatcher. The function then
    // resumes on the caller's dispatcher for the upload and the state writes.
    val prepared = withContext(Dispatchers.IO) {
        ImageUploadPreparer.prepareMarketPreview(context, uri)
    }
    // A null result means the image could not be read, so the function sets error and returns
    // without uploading.
    if (prepared == null) {
        error.value = "这张图读不出来，换一张试试"
        return
    }
    session.repository
        .uploadMarketPreview(
            id = target.id,
            file = prepared.file,
            mimeType = AttachmentIo.guessImageMime(prepared.file.name),
            fileName = prepared.file.name
        )
        .onSuccess { applyCard(cards, detail, editing, it) }
        .onFailure { error.value = it.message ?: "预览图上传失败" }
}
