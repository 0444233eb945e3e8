/*
 * Shows the empty-chat placeholder as a lazy-list item, passing its stored compact flag and avatar
 * URL to ChatEmptyState.
 */
package com.mz.game.feature.assistant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatPaneEmptyItem(private val compact: Boolean, private val characterAvatarUrl: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ChatEmptyState(compact, characterAvatarUrl = characterAvatarUrl)
    }
}
