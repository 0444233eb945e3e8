package com.mz.game.feature.search

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.ComicRepository
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.data.repository.DongmanRepository
import com.mz.game.data.repository.HotPostRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the five media searches for [q] in parallel and publishes them together; a failed source
 * contributes an empty section. loading stays true until all five have answered.
 */
internal suspend fun loadMediaSections(
    media: MutableState<MediaSearchSections>,
    copyMangaRepository: CopyMangaRepository,
    hotPostRepository: HotPostRepository,
    comicRepository: ComicRepository,
    dongmanRepository: DongmanRepository,
    context: Context,
    q: String,
) = coroutineScope {
    media.value = media.value.copy(loading = true)
    val hotPosts = async { searchHotPostsDeferred(hotPostRepository, q) }
    val copyComics = async { searchCopyComicsDeferred(copyMangaRepository, q) }
    val copyNovels = async { searchCopyNovelsDeferred(copyMangaRepository, q) }
    val jinman = async { searchJinmanDeferred(comicRepository, q) }
    val anime = async { searchAnimeDeferred(dongmanRepository, context, q) }
    media.value = MediaSearchSections(
        hotPosts = hotPosts.await(),
        copyComics = copyComics.await(),
        copyNovels = copyNovels.await(),
        jinman = jinman.await(),
        anime = anime.await(),
        loading = false,
    )
}
