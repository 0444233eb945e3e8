/*
 * Looks up a stored chapter body in CopyNovelChapterCache by the book's pathWord and the chapter
 * uuid, returning its nullable result unchanged.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.local.CopyNovelChapterCache
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyNovelChapterRead

internal fun readCachedChapter(pathWord: String, chapter: CopyMangaChapter): CopyNovelChapterRead? {
    return CopyNovelChapterCache.read(pathWord, chapter.uuid)
}
