/*
 * Draws a text button whose only effect is clearing the shared pending reply to null, calling no
 * repository.
 */
package com.mz.game.feature.hot

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.HotReplyDto

@Composable
internal fun DeleteConfirmButton(pendingDeleteReply: MutableState<HotReplyDto?>) {
    TextButton(onClick = { pendingDeleteReply.value = null }) {
        Text("取消")
    }
}
