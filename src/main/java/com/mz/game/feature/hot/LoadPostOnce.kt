/*
 * Passes one post load straight to loadPost with the same repository, post id, loading state, post
 * state and context, adding no logic of its own.
 */
package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository

internal suspend fun loadPostOnce(
    repository: HotPostRepository,
    postId: String,
    loadingState: MutableState<Boolean>,
    postState: MutableState<HotPostDto?>,
    context: Context
) {
    loadPost(repository, postId, loadingState, postState, context)
}
