/*
 * A confirm button for deleting a market card: its click clears the pending-removal state, then
 * starts the delete in the given coroutine scope through runCharacterMarketRemove, handing over
 * the card list, detail and error states. The class only carries the states that click needs.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.feature.assistant.AssistantChatSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** [CharacterMarketPane] 删除确认框的确认按钮内容（匿名内部类）。 */
internal class CharacterMarketPaneRemoveContent(
    private val scope: CoroutineScope,
    private val session: AssistantChatSession,
    private val card: AiMarketCardDto,
    private val removing: MutableState<AiMarketCardDto?>,
    private val cards: SnapshotStateList<AiMarketCardDto>,
    private val detail: MutableState<AiMarketCardDto?>,
    private val error: MutableState<String?>
) {
    /** 确认按钮：关闭确认框并发起删除（`.content()`）。 */
    @Composable
    fun Content() {
        // The click lambda is remembered keyed on scope, session and card, so recompositions with
        // the same three reuse one lambda. The state holders are not keys, so the lambda keeps the
        // ones captured when it was first built for those keys.
        TextButton(onClick = remember(scope, session, card) {{ removeCharacterMarketCard(scope, removing, session, card, cards, detail, error) } }, content = { Text("删除") })
    }
}

/** 关闭删除确认框，并在 [scope] 中发起删除请求。 */
private fun removeCharacterMarketCard(
    scope: CoroutineScope,
    removing: MutableState<AiMarketCardDto?>,
    session: AssistantChatSession,
    card: AiMarketCardDto,
    cards: SnapshotStateList<AiMarketCardDto>,
    detail: MutableState<AiMarketCardDto?>,
    error: MutableState<String?>
) {
    // This runs synchronously in the click, before the request starts, so the confirm dialog
    // closes at once instead of staying open during the delete.
    removing.value = null

    // The click handler is not a suspend context, so the delete is launched. The job belongs to
    // scope, and cancelling that scope cancels the delete.
    scope.launch {
        runCharacterMarketRemove(
                session = session,
                card = card,
                cards = cards,
                detail = detail,
                error = error
            )
    }
}
