/*
 * Renders the dismiss button of the delete-post confirmation; clicking it sets the shared flag to
 * false, closing the prompt.
 */
package com.mz.game.feature.hot

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DeletePostDismissButton(showDeletePostConfirm: MutableState<Boolean>) = TextButton(
    onClick = { showDeletePostConfirm.value = false },
    content = { Text("取消") }
)
