/*
 * Publishes a character card to the market, then optionally uploads a preview image, reporting
 * through Compose states owned by the caller. The card must be created first because its returned
 * id keys the upload. Each failure sets publishError, clears publishBusy and returns; success also
 * clears publishing and opens the market on the non-draft tab.
 */
package com.mz.game.feature.assistant.character

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiMarketPublishRequest
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.media.AttachmentIo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishMarketCard(
    session: AssistantChatSession,
    item: AiCharacterDto,
    summary: String,
    category: String,
    previewUri: Uri?,
    publishError: MutableState<String>,
    publishBusy: MutableState<Boolean>,
    context: Context,
    publishing: MutableState<AiCharacterDto?>,
    draftTab: MutableState<Boolean>,
    marketOpen: MutableState<Boolean>,
) {
    val createRes = session.repository.publishMarketCard(
        AiMarketPublishRequest(characterId = item.id, summary = summary, category = category),
    )
    val cardId = createRes.getOrNull()
    // A failed result or a null or blank id counts as failure; the fallback text is used only when
    // the exception has no message.
    if (cardId.isNullOrBlank()) {
        publishError.value = createRes.exceptionOrNull()?.message ?: "发布失败"
        publishBusy.value = false
        return
    }
    if (previewUri != null) {
        val prepared = withContext(Dispatchers.IO) {
            prepareMarketPreview(context, previewUri)
        }
        // If the preview can't be prepared, the upload is skipped without reporting any error.
        if (prepared != null) {
            val mime = AttachmentIo.guessImageMime(prepared.file.name)
            val imgRes = session.repository.uploadMarketPreview(cardId, prepared.file, mime, prepared.file.name)
            imgRes.exceptionOrNull()?.let {
                publishError.value = it.message ?: "预览图上传失败，卡已发布"
                publishBusy.value = false
                return
            }
        }
    }
    publishBusy.value = false
    publishing.value = null
    draftTab.value = false
    marketOpen.value = true
}
