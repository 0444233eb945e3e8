/*
 * Shows the downloaded-resources screen full-screen and routes its callbacks into state holders
 * owned by the caller. Back clears the visibility flag. Opening a comic or a novel reader stores
 * the navigation value in that reader's own state. The selected tab is read from shared state and
 * passed in as the starting tab.
 */
package com.mz.game.feature.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.mz.game.feature.comic.aggregation.AggregationDownloadTab
import com.mz.game.feature.comic.aggregation.AggregationDownloadedScreen
import com.mz.game.feature.comic.aggregation.CopyNovelReaderNav

/** 资源下载列表覆盖层 */
internal class AggregationDownloadOverlay(
    private val aggregationDownloadTab: MutableState<AggregationDownloadTab>,
    private val showAggregationDownloads: MutableState<Boolean>,
    private val copyComicReaderNav: MutableState<CopyNovelReaderNav?>,
    private val copyNovelReaderNav: MutableState<CopyNovelReaderNav?>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Keyed on the tab so the screen is recreated when the tab changes
        key(aggregationDownloadTab.value) {
            val tab = aggregationDownloadTab.value
            // Both reader callbacks receive the same CopyNovelReaderNav type; the only difference
            // is whether the value lands in the comic or the novel state.
            AggregationDownloadedScreen(
                onBack = { showAggregationDownloads.value = false },
                onOpenComicReader = { copyComicReaderNav.value = it },
                onOpenNovelReader = { copyNovelReaderNav.value = it },
                modifier = Modifier.fillMaxSize(),
                initialTab = tab,
            )
        }
    }
}
