/*
 * Dismisses the emoji bottom sheet, then clears its visibility flag.
 */
package com.mz.game.feature.hot

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

internal suspend fun hideEmojiSheet(
    emojiSheetState: SheetState,
    showEmojiPicker: MutableState<Boolean>
) {
    emojiSheetState.hide()
    // This runs only after hide() returns, so a cancelled hide leaves the flag set.
    showEmojiPicker.value = false
}
