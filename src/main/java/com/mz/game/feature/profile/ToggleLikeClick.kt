/*
 * Toggles the like on one post inside a coroutine. On success, the post list state is replaced by
 * a copy in which the matching post carries the returned liked flag and count.
 */
package com.mz.game.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Toggles the like on [post] and writes the returned like state into the matching entry of [posts].
 * Shows an error toast when the request fails.
 */
internal class `ToggleLikeClick`(
    private val scope: CoroutineScope,
    private val hotPostRepository: HotPostRepository,
    private val post: HotPostDto,
    private val posts: MutableState<List<HotPostDto>>,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            val result = hotPostRepository.togglePostLike(post.id)
            // The list is read again after the request, so changes made while it ran are kept.
            // Every entry with the post's id is updated, and assigning a new list notifies the
            // state's readers.
            result.onSuccess { (liked: Boolean, likeCount: Int) ->
                posts.value = ArrayList<HotPostDto>(posts.value.size).let { destination ->
                    for (item: HotPostDto in posts.value) {
                        destination += if (item.id == post.id) {
                            item.copy(likeCount = likeCount, liked = liked)
                        } else {
                            item
                        }
                    }
                    destination
                }
            }
            // Runs only on failure, and the list is then left unchanged.
            result.onFailure { error: Throwable -> showErrorToast(context, error, "操作失败") }
        }
    }
}
