/*
 * Shows the CopyManga hub full-screen and turns item taps into navigation. A comic or novel tap
 * stores a detail destination in ComicHubState.copyMangaNav, keyed by the tapped item's pathWord.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.feature.comic.aggregation.CopyMangaHubScreen
import com.mz.game.feature.comic.aggregation.CopyMangaHubState
import com.mz.game.feature.comic.aggregation.CopyMangaNav

@Composable
internal fun comicTabCopyMangaContent(
    copyMangaHubState: CopyMangaHubState,
    tabVisible: Boolean,
    state: ComicHubState,
    copyMangaFavoriteRepository: CopyMangaFavoriteRepository,
) {
    // Taps only assign copyMangaNav. This function draws nothing else and does not itself switch
    // screens.
    CopyMangaHubScreen(
        state = copyMangaHubState,
        tabVisible = tabVisible,
        onComicClick = { item -> state.copyMangaNav = CopyMangaNav.ComicDetail(item.pathWord) },
        onNovelClick = { item -> state.copyMangaNav = CopyMangaNav.NovelDetail(item.pathWord) },
        modifier = Modifier.fillMaxSize(),
        favoriteRepository = copyMangaFavoriteRepository,
    )
}
