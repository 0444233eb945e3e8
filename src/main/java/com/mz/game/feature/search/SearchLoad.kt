/*
 * Runs one search pass by starting the software page load and the media section load as two
 * concurrent child coroutines in the caller's scope, then suspending until both finish. The
 * software branch gets the list, paging, loading, error and cursor states, while the media branch
 * gets only the media sections, and both read the same applied query.
 */
package com.mz.game.feature.search

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mz.game.data.repository.ComicRepository
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.data.repository.DongmanRepository
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.searchLoad(
    softwareRepository: SoftwareRepository,
    appliedQuery: MutableState<String>,
    games: MutableState<List<SoftwareDisplayItem>>,
    total: MutableState<Int>,
    currentPage: MutableState<Int>,
    totalPages: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    initialLoading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    nextOffset: MutableState<Int>,
    media: MutableState<MediaSearchSections>,
    copyMangaRepository: CopyMangaRepository,
    hotPostRepository: HotPostRepository,
    comicRepository: ComicRepository,
    dongmanRepository: DongmanRepository,
    context: Context,
) {
    // Loads the software results from offset 0 with append off, alongside the media work.
    val swJob = async {
        searchSoftwareJob(
            softwareRepository,
            appliedQuery,
            games,
            total,
            currentPage,
            totalPages,
            hasMore,
            errorMessage,
            initialLoading,
            loadingMore,
            nextOffset,
        )
    }
    val mediaJob = async {
        searchMediaJob(
            appliedQuery,
            media,
            copyMangaRepository,
            hotPostRepository,
            comicRepository,
            dongmanRepository,
            context,
        )
    }
    // Awaiting both keeps searchLoad suspended until each branch is done, and await rethrows a
    // failure from its branch.
    swJob.await()
    mediaJob.await()
}
