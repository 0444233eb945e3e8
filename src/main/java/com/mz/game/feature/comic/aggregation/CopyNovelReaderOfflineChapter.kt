/*
 * Fetches a downloaded chapter from CopyNovelDownloadStore by pathWord and chapter uuid, passing
 * its nullable result straight back.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyNovelChapterRead

internal fun readOfflineChapter(pathWord: String, chapter: CopyMangaChapter): CopyNovelChapterRead? {
    return CopyNovelDownloadStore.readChapter(pathWord, chapter.uuid)
}
