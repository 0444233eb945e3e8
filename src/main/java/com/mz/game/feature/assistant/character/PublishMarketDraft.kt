/*
 * Publishes a conversation to the market as a draft, then uploads its required icon, reporting
 * through Compose states owned by the caller. The draft is created before the icon because the
 * returned card id keys the upload, so an icon failure leaves a published draft without an icon.
 * Each failure sets publishError, clears publishBusy and returns; success clears
 * publishingConversation, selects the draft tab, opens the market and closes history.
 */
package com.mz.game.feature.assistant.character

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiMarketDraftPublishRequest
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.media.AttachmentIo
import com.mz.game.utils.ImageUploadPreparer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishMarketDraft(
    session: AssistantChatSession,
    item: AiConversationSummaryDto,
    title: String,
    summary: String,
    publishError: MutableState<String?>,
    publishBusy: MutableState<Boolean>,
    context: Context,
    iconUri: Uri,
    publishingConversation: MutableState<AiConversationSummaryDto?>,
    draftTab: MutableState<Boolean>,
    marketOpen: MutableState<Boolean>,
    historyOpen: MutableState<Boolean>,
) {
    val createRes = session.repository.publishMarketDraft(
        AiMarketDraftPublishRequest(
            conversationId = item.id,
            title = title,
            summary = summary,
        ),
    )
    val cardId = createRes.getOrNull()
    // A failed result or a null or blank id stops here, before any image work; the exception
    // message takes precedence over the fallback text.
    if (cardId.isNullOrBlank()) {
        publishError.value = createRes.exceptionOrNull()?.message ?: "发布失败"
        publishBusy.value = false
        return
    }
    // Avatar preparation runs on the IO dispatcher; unlike the optional character preview, a null
    // result here is reported as an error.
    val prepared = withContext(Dispatchers.IO) {
        ImageUploadPreparer.prepareCharacterAvatar(context, iconUri, "ai_draft_")
    }
    if (prepared == null) {
        publishError.value = "半成品已发布，但这张图标读不出来，去市场里点「换图标」"
        publishBusy.value = false
        return
    }
    val mime = AttachmentIo.guessImageMime(prepared.file.name)
    val iconRes = session.repository.uploadMarketDraftIcon(cardId, prepared.file, mime, prepared.file.name)
    iconRes.exceptionOrNull()?.let {
        publishError.value = it.message ?: "图标上传失败，半成品已发布，可稍后换图标"
        publishBusy.value = false
        return
    }
    publishBusy.value = false
    publishingConversation.value = null
    draftTab.value = true
    marketOpen.value = true
    historyOpen.value = false
}
