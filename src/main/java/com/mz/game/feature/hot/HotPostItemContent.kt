/*
 * Renders one hot-post list row. HotPostItemContent looks up the post by its index in items and
 * passes it, with the shared dependencies, to HotPostItem. HotPostItem builds remembered click
 * callbacks and hands them to HotPostCard. The software callback stays null unless the post has a
 * software entry with a non-blank id.
 */
package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import kotlinx.coroutines.CoroutineScope

/**
 * 列表项内容：绑定卡片交互事件
 */
@Suppress("LambdaParameterEventTrailing")
internal class HotPostItemContent(
    private val items: List<HotPostDto>,
    private val onPostClick: (HotPostDto) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val repository: HotPostRepository,
    private val postsState: MutableState<List<HotPostDto>>,
    private val context: Context,
    private val onUserClick: (userId: String, username: String) -> Unit,
    private val onSoftwareClick: (softwareId: String) -> Unit
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must be inside items, or this read throws.
        val post = items[index]
        // Keyed on the callback and the post, so the row click lambda stays the same object across
        // recompositions until one of them changes.
        val postClick = remember(onPostClick, post) { { onPostClick(post) } }
        HotPostItem(post, postClick, coroutineScope, repository, postsState, context, onUserClick, onSoftwareClick)
    }
}

/**
 * 热点列表中的一条帖子：为卡片绑定打开、点赞、作者与软件点击。
 */
@Composable
internal fun HotPostItem(
    post: HotPostDto,
    onClick: () -> Unit,
    scope: CoroutineScope,
    repository: HotPostRepository,
    posts: MutableState<List<HotPostDto>>,
    context: Context,
    onUserClick: (userId: String, username: String) -> Unit,
    onSoftwareClick: (softwareId: String) -> Unit,
) {
    // A null software, a null id or a blank id all give a null callback.
    val softwareClick =
        post.software
            ?.id
            ?.takeIf { it.isNotBlank() }
            ?.let { softwareId ->
                remember(onSoftwareClick, softwareId) {
                    SoftwareClickAction(onSoftwareClick, softwareId)
                }
            }
    // Any changed key, such as a new post object after the list is updated, creates a fresh
    // HotPostAction bound to that post.
    val action = remember(scope, repository, post, posts, context
    ) {
        HotPostAction(scope, repository, post, posts, context)
    }
    val userClick = remember(post, onUserClick) { HotPostUserClick(post, onUserClick) }
    HotPostCard(
        post = post,
        onClick = onClick,
        onAction = action,
        onUserClick = userClick,
        onSoftwareClick = softwareClick
    )
}
