/*
 * Navigation arguments for the novel reader: path word, optional title, chosen chapter and the
 * full chapter list.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.copymanga.CopyMangaChapter

data class CopyNovelReaderNav(val pathWord: String, val bookTitle: String = "", val chapter: CopyMangaChapter, val chapters: List<CopyMangaChapter>)
