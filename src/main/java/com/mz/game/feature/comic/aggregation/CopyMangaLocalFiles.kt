/*
 * Looks up a chapter's page files in the download store, keyed by pathWord and the chapter uuid.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.copymanga.CopyMangaChapter
import java.io.File

internal suspend fun localFiles(pathWord: String, chapter: CopyMangaChapter): List<File> =
    CopyComicDownloadStore.listChapterPageFiles(pathWord, chapter.uuid)
