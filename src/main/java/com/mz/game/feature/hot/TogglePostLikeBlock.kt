/*
 * Coroutine body that toggles a post's like through the repository. On success it updates the
 * matching entry in posts with the returned state; on failure it shows an error toast with a
 * fallback message.
 */
package com.mz.game.feature.hot

import android.content.Context
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.CoroutineScope

internal class TogglePostLikeBlock(
    private val repository: HotPostRepository,
    private val post: HotPostDto,
    private val posts: androidx.compose.runtime.MutableState<List<HotPostDto>>,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.togglePostLike(post.id)
            .onSuccess { (liked, count) ->
                posts.value = posts.value.map { p ->
                    if (p.id == post.id)
                        p.copy(likeCount = count, liked = liked)
                    else p
                }
            }
            .onFailure { showErrorToast(context, it, "操作失败") }
    }

}
