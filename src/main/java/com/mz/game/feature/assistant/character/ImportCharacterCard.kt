/*
 * Merges a parsed Tavern character card into the given draft and passes any world book in the card
 * on separately.
 */
package com.mz.game.feature.assistant.character

import android.content.Context
import android.net.Uri
import com.mz.game.feature.assistant.media.AttachmentIo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importCharacterCard(
    context: Context,
    uri: Uri,
    draft: CharacterDraft,
    onDraftChange: (CharacterDraft) -> Unit,
    onImportWorldBook: (title: String, worldBook: String) -> Unit,
) {
    // Copying and parsing run on the IO dispatcher, and any exception from either reaches the
    // caller before the draft is touched.
    val card = withContext(Dispatchers.IO) {
        val file = AttachmentIo.copyUri(context, uri, "card", "card.json")
        TavernCards.parse(file)
    }
    // A blank name or greeting keeps the draft's value, but persona is always replaced.
    val name = card.name
    onDraftChange(
        draft.copy(
            name = name.ifBlank { draft.name },
            persona = card.asPersona(),
            greeting = card.firstMes.ifBlank { draft.greeting },
        )
    )
    // 卡里带的世界书交给 onImportWorldBook 单独导入
    if (card.worldBook.isNotBlank()) {
        onImportWorldBook(
            "世界书: " + name.ifBlank { "未命名" },
            card.worldBook,
        )
    }
}
