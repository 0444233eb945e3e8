/*
 * Reads the applied query once and passes it, with the four media repositories, the context and
 * the sections state, to loadMediaSections.
 */
package com.mz.game.feature.search

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mz.game.data.repository.ComicRepository
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.data.repository.DongmanRepository
import com.mz.game.data.repository.HotPostRepository

internal suspend fun searchMediaJob(
    appliedQuery: MutableState<String>,
    media: MutableState<MediaSearchSections>,
    copyMangaRepository: CopyMangaRepository,
    hotPostRepository: HotPostRepository,
    comicRepository: ComicRepository,
    dongmanRepository: DongmanRepository,
    context: Context,
) {
    // The string is captured here, so a later change to appliedQuery does not change the query
    // used by this load.
    val q = appliedQuery.value
    loadMediaSections(
        media,
        copyMangaRepository,
        hotPostRepository,
        comicRepository,
        dongmanRepository,
        context,
        q,
    )
}
