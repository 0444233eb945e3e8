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
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val post = items[index]
        // This is null when software or its id is missing or blank, so the card gets no software
        // handler.
        val softwareClick =
            post.software
                ?.id
                ?.takeIf { it.isNotBlank() }
                ?.let { softwareId ->
                    remember(onSoftwareClick, softwareId) {
                        HotSoftwareClick(onSoftwareClick, softwareId)
                    }
                }
        val postClick = remember(onPostClick, post) { HotPostClick(onPostClick, post) }
        // A changed post, scope or state holder rebuilds the action, so it never holds an outdated
        // post.
        val action = remember(coroutineScope, repository, post, postsState, context
        ) {
            HotPostAction(coroutineScope, repository, post, postsState, context)
        }
        val userClick = remember(post, onUserClick) { HotPostUserClick(post, onUserClick) }
        HotPostCard(
            post = post,
            onClick = postClick,
            onAction = action,
            onUserClick = userClick,
            onSoftwareClick = softwareClick
        )
    }
}
