/*
 * Renders the pinned hot posts as one item of a lazy list. It wraps HomeHotPinnedSection in a
 * column with the theme background and passes each click callback through unchanged.
 */
package com.mz.game.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.mz.game.data.remote.dto.HotPostDto

@Composable
internal fun LazyItemScope.PinnedHotPostsItem(
    pinnedHotPosts: List<HotPostDto>,
    onHotPostClick: (id: String) -> Unit,
    onHotAuthorClick: (userId: String, username: String) -> Unit,
    onHotSoftwareClick: (id: String) -> Unit,
    onOpenHotTab: () -> Unit
) {
    // The column adds only the background colour and top-start placement; the content comes from
    // the section it wraps.
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The callbacks supply IDs, plus the username for authors, so the caller decides where
        // each click leads.
        HomeHotPinnedSection(
            pinnedHotPosts = pinnedHotPosts,
            onHotPostClick = onHotPostClick,
            onHotAuthorClick = onHotAuthorClick,
            onHotSoftwareClick = onHotSoftwareClick,
            onOpenHotTab = onOpenHotTab
        )
    }
}
