/*
 * Decorates the chat text field, showing a dim one-line listening hint at top-start while voice
 * input is active and nothing has been typed.
 */
package com.mz.game.feature.assistant

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ChatInputDecoration(
    private val input: String,
    private val listening: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            // Placeholder while voice input is active and nothing has been typed yet
            if (input.isEmpty() && listening.value) {
                Text(
                    text = "正在听…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The inner field is drawn after the hint in the same Box, so it layers over the hint.
            // Typing one character makes input non-empty, and the hint disappears.
            inner()
        }
    }
}
