package com.mz.game.feature.assistant.runtime

import com.google.gson.JsonArray
import com.mz.game.data.remote.dto.AiConversationDto
import com.mz.game.data.remote.dto.AiSaveConversationRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * 建立對話的遠端呼叫。
 * 失敗時丟出 Result 中的例外（getOrThrow）。
 */
private class CreateConversationAction(
    private val runtime: AgentRuntime,
    private val titlePrefix: String,
    private val userText: String,
    private val characterId: String,
    private val snapshot: JsonArray,
) {
    /**
     * take(24) caps the user part of the title at 24 characters and shorter text is used whole. A
     * failed Result throws here.
     */
    suspend operator fun invoke(scope: CoroutineScope): AiConversationDto =
        runtime.repository.createConversation(
            AiSaveConversationRequest(
                title = runtime.composeTitle(titlePrefix, userText.take(24)),
                characterId = characterId,
                messages = snapshot,
            ),
        ).getOrThrow()
}

/**
 * Creates the remote conversation for a turn's first send, titled from [titlePrefix] and the user
 * text, with [snapshot] as its first messages.
 */
internal suspend fun AgentRuntime.created(
    titlePrefix: String,
    userText: String,
    characterId: String,
    snapshot: JsonArray,
): AiConversationDto = coroutineScope {
    CreateConversationAction(this@created, titlePrefix, userText, characterId, snapshot)(this)
}
