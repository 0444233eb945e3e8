/*
 * Shows an error message as one small line of text inside a lazy list item.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CharacterErrorText(
    private val error: String
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // Both the color and the typography come from MaterialTheme, so the message follows
        // whatever theme wraps the list.
        Text(
            text = error,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
