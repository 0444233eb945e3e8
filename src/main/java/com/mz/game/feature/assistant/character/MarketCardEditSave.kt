/*
 * Sends the edit form's current values to the repository's edit call for card.id and routes the
 * returned Result. Success goes to onSaved. Failure sets error and clears busy. On success, this
 * function leaves busy and error untouched.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.data.remote.dto.AiMarketEditRequest
import com.mz.game.feature.assistant.AssistantChatSession

/**
 * 把 [MarketCardEditDialog] 编辑表单的字段保存到人设市场。
 *
 * 成功时把返回的 `AiMarketCardDto` 交给 [onSaved]；失败时写入 [error] 并结束 [busy]。
 */
suspend fun saveMarketCardEdit(
    session: AssistantChatSession,
    card: AiMarketCardDto,
    name: MutableState<String>,
    summary: MutableState<String>,
    persona: MutableState<String>,
    greeting: MutableState<String>,
    category: MutableState<String>,
    onSaved: (AiMarketCardDto) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    session.repository
        .editMarketCard(
            id = card.id,
            request = AiMarketEditRequest(
                name = name.value.trim(),
                summary = summary.value.trim(),
                persona = persona.value,
                greeting = greeting.value,
                category = category.value
            )
        )
        .onSuccess(onSaved)
        .onFailure {
            // Uses fixed text when the exception has no message. Clearing busy switches the save
            // label back from its in-progress text.
            error.value = it.message ?: "保存失败"
            busy.value = false
        }
}
