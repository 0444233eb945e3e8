/*
 * Renders the red confirm button of the delete-post prompt; clicking closes the prompt and starts
 * deletion in the given coroutine scope.
 */
package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The prompt flag is cleared before launching, so the dialog closes at once and the outcome
 * arrives later through toasts and onPostDeleted.
 */
@Composable
internal fun DeletePostConfirmButton(
    scope: CoroutineScope,
    repository: HotPostRepository,
    currentPost: HotPostDto,
    context: Context,
    onPostDeleted: () -> Unit,
    showDeletePostConfirm: MutableState<Boolean>,
) = TextButton(
    onClick = {
        showDeletePostConfirm.value = false
        scope.launch { deletePost(repository, currentPost, context, onPostDeleted) }
    },
    content = { Text("删除", color = Color(0xFFE53935)) }
)
