/*
 * Shows the member proxy probe result as a premium node row inside a lazy list item.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mz.game.data.remote.comic.ComicNodeProbeResult

internal class MemberProxyRowItem(
    private val memberProxyResult: ComicNodeProbeResult,
    private val onMemberProxySelected: (() -> Unit)?,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The row is always drawn as selected; a tap does nothing when onMemberProxySelected is
        // null.
        ComicPremiumNodeRow(
            result = memberProxyResult,
            selected = true,
            onClick = { onMemberProxySelected?.invoke() },
        )
    }
}
