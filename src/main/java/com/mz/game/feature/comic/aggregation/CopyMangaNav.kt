/*
 * Each case of the sealed interface is one destination, so a `when` over CopyMangaNav can be
 * exhaustive.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.copymanga.CopyMangaChapter

/** 漫画 Tab 内导航模型。 */
sealed interface CopyMangaNav {

    data object Hub : CopyMangaNav

    data class NovelDetail(
        val pathWord: String,
    ) : CopyMangaNav

    data class ComicDetail(
        val pathWord: String,
    ) : CopyMangaNav

    /**
     * Carries the open chapter together with the whole chapter list it came from.
     */
    data class ComicReader(
        val pathWord: String,
        val chapter: CopyMangaChapter,
        val chapters: List<CopyMangaChapter>,
    ) : CopyMangaNav
}
