/*
 * Shows the character hub's back button and, on each press, closes one open layer in a fixed
 * order: tag draft, tag library, market, history, character draft, and finally the screen itself.
 * Every layer flag is a MutableState holder shared with the caller, so clearing one here updates
 * the rest of the hub.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CharacterHubNavigationIcon(
    mustCreate: Boolean,
    startInHistory: Boolean,
    onBack: () -> Unit,
    draft: MutableState<CharacterDraft?>,
    tagLibraryOpen: MutableState<Boolean>,
    tagDraft: MutableState<TagDraft?>,
    marketOpen: MutableState<Boolean>,
    historyOpen: MutableState<Boolean>
) {
    // The button is hidden only when nothing is open and mustCreate is true, so at that point this
    // bar offers no way back.
    if (draft.value != null || tagLibraryOpen.value || tagDraft.value != null || marketOpen.value || historyOpen.value || !mustCreate) {
        IconButton(
            // Closes the innermost open layer first, otherwise leaves the screen.
            onClick = remember(startInHistory, onBack) {
                {
                    if (tagDraft.value != null) {
                        tagDraft.value = null
                    } else if (tagLibraryOpen.value) {
                        tagLibraryOpen.value = false
                    } else if (marketOpen.value) {
                        marketOpen.value = false
                    } else if (historyOpen.value) {
                        // If the hub was opened straight into history, closing history leaves the
                        // screen instead of showing the hub's other views.
                        if (startInHistory) {
                            onBack()
                        } else {
                            historyOpen.value = false
                        }
                    } else if (draft.value != null) {
                        draft.value = null
                    } else {
                        onBack()
                    }
                }
            },
            content = {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        )
    }
}
