/*
 * Acts as the collector of a Boolean flow that signals when the current tab needs more items. Each
 * true starts a paged append load for whichever tab is selected at that moment. The load uses the
 * screen's shared state for apps, posts, comments, loading flags and the page counter.
 */
package com.mz.game.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.UserProfileCommentDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.data.repository.UserRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileTabLoadEmitter<T>(
    private val tabPage: MutableIntState,
    private val selectedTab: MutableState<UserProfileTab>,
    private val userRepository: UserRepository,
    private val userId: String,
    private val tabLoadingMore: MutableState<Boolean>,
    private val tabLoading: MutableState<Boolean>,
    private val tabHasMore: MutableState<Boolean>,
    private val apps: MutableState<List<SoftwareDisplayItem>>,
    private val context: Context,
    private val hotPostRepository: HotPostRepository,
    private val posts: MutableState<List<HotPostDto>>,
    private val comments: MutableState<List<UserProfileCommentDto>>
) : FlowCollector<Boolean> {
    // Appends the next page of the selected tab whenever the flow emits true.
    override suspend fun emit(it: Boolean) {
        // A false emission does nothing, so repeated false values are harmless and only true
        // starts a load.
        if (it) {
            // The page number is read at each emission as tabPage plus one, so with tabPage at 2,
            // page 3 is requested, together with append = true.
            loadCurrentTabPage(
                selectedTab,
                userRepository,
                userId,
                tabLoadingMore,
                tabLoading,
                tabHasMore,
                apps,
                tabPage,
                context,
                hotPostRepository,
                posts,
                comments,
                tabPage.intValue + 1,
                append = true
            )
        }
    }
}
