/*
 * Stores a chapter read result in CopyNovelChapterCache under the same pathWord and chapter-uuid
 * key that readCachedChapter looks up.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.local.CopyNovelChapterCache
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyNovelChapterRead

internal fun saveChapterRead(pathWord: String, chapter: CopyMangaChapter, read: CopyNovelChapterRead) {
    CopyNovelChapterCache.write(pathWord, chapter.uuid, read)
}
