/*
 * Draws a download-list icon button only when a handler is supplied. A tap opens the aggregation
 * downloads with the CopyComic tab selected.
 */
package com.mz.game.feature.comic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.mz.game.feature.comic.aggregation.AggregationDownloadTab

@Composable
internal fun comicTabDownloadsButton(
    onOpenAggregationDownloads: ((AggregationDownloadTab) -> Unit)?,
) {
    // A null handler renders nothing at all, so no empty button is shown.
    if (onOpenAggregationDownloads != null) {
        // The starting tab is always CopyComic, since no other tab is passed.
        IconButton(onClick = { onOpenAggregationDownloads(AggregationDownloadTab.CopyComic) }) {
            Icon(
                imageVector = Icons.Outlined.Download,
                contentDescription = stringResource(S.core.user.comic.comicTabDownloadList),
            )
        }
    }
}
