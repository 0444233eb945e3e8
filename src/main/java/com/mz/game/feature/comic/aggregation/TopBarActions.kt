/*
 * Fills the reader's top bar action slot with up to two icon buttons whose clicks only set flags
 * in shared MutableState. Whatever observes showCatalogState and showSettingsState reacts by
 * showing the catalog or the settings.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.mz.game.data.remote.copymanga.CopyMangaChapter

// Top bar actions: the catalog button only when chapters can be selected, then the settings button.
internal class TopBarActions(
    private val onChapterSelect: Function1<CopyMangaChapter, kotlin.Unit>?,
    private val showCatalogState: MutableState<Boolean>,
    private val textColor: Color,
    private val showSettingsState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A null onChapterSelect hides the catalog button entirely; the callback is only checked
        // here, never called.
        if (onChapterSelect != null) {
            // remember with no keys keeps the first lambda for this call site, capturing the
            // showCatalogState holder passed at that time.
            val onCatalogClick = remember<() -> Unit> {
                {
                    showCatalogState.value = true
                }
            }
            IconButton(
                onClick = onCatalogClick,
                content = { CatalogIcon(textColor)() }
            )
        }
        // The settings button is always shown, after the catalog button when that one exists.
        val onSettingsClick = remember<() -> Unit> {
            {
                showSettingsState.value = true
            }
        }
        IconButton(
            onClick = onSettingsClick,
            content = { SettingsIcon(textColor)() }
        )
    }
}
