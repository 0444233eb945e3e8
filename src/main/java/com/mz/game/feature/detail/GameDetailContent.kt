/*
 * Lays out the game detail screen as one LazyColumn with a header item followed by exactly one
 * body item chosen by the selected tab. The header receives the selectedTab state itself, so a tab
 * change there recomposes this column with a different body. Shared states such as displayGame,
 * pendingRating and showRatingDialog are handed down as state objects, not values, so the child
 * items can write them. Most other parameters exist only to be forwarded to the tab that uses
 * them.
 */
package com.mz.game.feature.detail

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import kotlin.enums.EnumEntries

@Composable
internal fun GameDetailContent(
    innerPadding: PaddingValues,
    listState: LazyListState,
    displayGame: MutableState<SoftwareDisplayItem>,
    isMember: Boolean,
    onOpenDiscussion: () -> Unit,
    tabs: EnumEntries<DetailTab>,
    selectedTab: MutableIntState,
    onUserClick: (String, String) -> Unit,
    onTagClick: (String) -> Unit,
    isAdmin: Boolean,
    isLoggedIn: Boolean,
    currentUserId: String?,
    canReview: Boolean,
    softwareRepository: SoftwareRepository,
    context: Context,
    highlightCommentId: String?,
    highlightReplyId: String?,
    navigationHint: String?,
    pendingRating: MutableIntState,
    showRatingDialog: MutableState<Boolean>
) {
    // Padding is applied before background, so the background fills only the padded area. The
    // 100dp bottom content padding leaves empty space after the last item so it can scroll clear
    // of the bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(innerPadding).background(MaterialTheme.colorScheme.background),
        state = listState,
        contentPadding = PaddingValues(bottom = 100.dp)
    ) {
        item {
            // GameDetailHeaderItem returns something that is invoked with this item's
            // LazyItemScope, so the header draws inside this item.
            GameDetailHeaderItem(
                isMember = isMember,
                onOpenDiscussion = onOpenDiscussion,
                tabs = tabs,
                selectedTabState = selectedTab,
                displayGameState = displayGame
            )(this)
        }

        // The int in selectedTab is used directly as an index into tabs, so it must stay within 0
        // until tabs.size or this lookup throws. For example, a value of 1 renders whatever entry
        // sits at tabs[1].
        when (tabs[selectedTab.intValue]) {
            DetailTab.Info -> item {
                GameDetailInfoItem(
                    onUserClick = onUserClick,
                    onTagClick = onTagClick,
                    displayGameState = displayGame
                )(this)
            }
            // The comments body receives this column's own listState, so the comments section
            // works against the same scroll position as the whole screen.
            DetailTab.Comments -> item {
                CommentsTabItem(
                    isAdmin = isAdmin,
                    isLoggedIn = isLoggedIn,
                    currentUserId = currentUserId,
                    canReview = canReview,
                    softwareRepository = softwareRepository,
                    context = context,
                    displayGame = displayGame,
                    listState = listState,
                    highlightCommentId = highlightCommentId,
                    highlightReplyId = highlightReplyId,
                    navigationHint = navigationHint,
                    onUserClick = onUserClick,
                    pendingRating = pendingRating,
                    showRatingDialog = showRatingDialog
                )
            }
        }
    }
}
