/*
 * Renders the chat message editor as a BasicTextField whose value is the caller's input string.
 * Each edit goes only to onInput, and the field shows whatever input the caller passes back. The
 * decoration is delegated to ChatInputDecoration with the same input and listening state, so the
 * hint follows the same text the field displays.
 */
package com.mz.game.feature.assistant

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ChatInputTextField(
    private val enabled: Boolean,
    private val sending: Boolean,
    private val input: String,
    private val onInput: (String) -> Unit,
    private val listening: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The 120dp height cap works together with maxLines = 5 below. The field grows from one
        // line up to five lines and scrolls past that, while the 20dp minimum keeps an empty field
        // from collapsing.
        val modifier = Modifier.fillMaxWidth()
            .heightIn(min = 20.dp, max = 120.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp)
        // Editing is blocked while a message is sending or when enabled is false. The current text
        // stays visible in both cases.
        val canEdit = enabled && !sending
        val style = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
        val color = SolidColor(MaterialTheme.colorScheme.primary)
        // With ImeAction.Default and singleLine = false, the Enter key produces a newline instead
        // of triggering a keyboard action.
        val options = KeyboardOptions(imeAction = ImeAction.Default)
        BasicTextField(
            value = input,
            onValueChange = onInput,
            modifier = modifier,
            enabled = canEdit,
            textStyle = style,
            keyboardOptions = options,
            singleLine = false,
            maxLines = 5,
            minLines = 1,
            cursorBrush = color,
            decorationBox = { inner -> ChatInputDecoration(input, listening)(inner) },
        )
    }
}
