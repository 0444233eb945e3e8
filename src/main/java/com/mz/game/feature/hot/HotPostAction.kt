/*
 * A no-argument callback that launches a new coroutine in the given scope each time it is invoked,
 * running TogglePostLikeBlock with the repository, post, shared post list state and context.
 */
package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 帖子操作：在协程中执行对应的仓库操作
 */
internal class HotPostAction(
    private val coroutineScope: CoroutineScope,
    private val repository: HotPostRepository,
    private val post: HotPostDto,
    private val postsState: MutableState<List<HotPostDto>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Each call starts its own coroutine, so several quick taps start several coroutines.
        coroutineScope.launch(
            block = TogglePostLikeBlock(repository, post, postsState, context)
        )
    }
}
