/*
 * Draws the character card for one position in a lazy list. It takes the DTO at the given index
 * and marks the card selected when its id matches boundId. It then passes every callback, the busy
 * flag and groupIds on to CharacterCardBody as the card content. All inputs are fixed at
 * construction, so new data needs a new instance.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.feature.assistant.ui.AssistantGlassCard

internal class CharacterItemContent(
    private val items: List<AiCharacterDto>,
    private val boundId: String?,
    private val onPublish: (AiCharacterDto) -> Unit,
    private val busy: Boolean,
    private val onEdit: (AiCharacterDto) -> Unit,
    private val onDelete: (AiCharacterDto) -> Unit,
    private val onStartChat: (AiCharacterDto) -> Unit,
    private val onBind: (AiCharacterDto) -> Unit,
    private val groupIds: Set<String>,
    private val onGroupChange: (AiCharacterDto, Boolean) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be inside items, or the list lookup throws. The list using this must
        // report exactly items.size entries.
        val dto = items[index]
        AssistantGlassCard(
            modifier = Modifier.fillMaxWidth(),
            selected = dto.id == boundId,
            content = CharacterCardBody(
                dto = dto,
                onPublish = onPublish,
                busy = busy,
                onEdit = onEdit,
                onDelete = onDelete,
                onStartChat = onStartChat,
                onBind = onBind,
                boundId = boundId,
                groupIds = groupIds,
                onGroupChange = onGroupChange
            )
        )
    }
}
