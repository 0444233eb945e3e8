/*
 * Renders a channel's name as a single-line Compose text, ending overflowing names with an
 * ellipsis; build one per channel, then invoke it during composition.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.mz.game.data.remote.dongman.DongmanChannel

internal class DongmanHubChannelNameText(
    private val channel: DongmanChannel,
) {

    @Composable
    operator fun invoke() {
        Text(
            channel.name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
