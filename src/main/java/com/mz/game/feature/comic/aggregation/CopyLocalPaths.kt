/*
 * Lays out where downloaded comics and novels live on disk: a fixed folder per kind under the
 * shared download root, a folder per work, numbered chapter folders inside it, and page files or a
 * chapter text file inside those. Only the two root getters create folders. The other builders
 * just compute paths from sanitized, length-capped names. The resolve functions find an existing
 * work folder from its pathWord alone, without knowing the title.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.download.DownloadPaths
import com.mz.game.feature.comic.ComicImageFormat
import java.io.File

internal object CopyLocalPaths {
    const val COMICS_FOLDER_NAME = "拷贝漫画"
    const val NOVELS_FOLDER_NAME = "拷贝小说"
    const val INFO_FILE_NAME = "info.json"
    const val COVER_FILE_NAME = "cover.jpg"
    const val CHAPTER_TEXT_FILE = "chapter.json"

    /**
     * Creates the comics folder on every call if it is missing, so the work-directory builders and
     * resolvers below can rely on it.
     */
    fun comicsRoot(): File {
        DownloadPaths.ensureRootDirectory()
        return File(DownloadPaths.rootDirectory(), COMICS_FOLDER_NAME).apply { if (!exists()) mkdirs() }
    }

    fun novelsRoot(): File {
        DownloadPaths.ensureRootDirectory()
        return File(DownloadPaths.rootDirectory(), NOVELS_FOLDER_NAME).apply { if (!exists()) mkdirs() }
    }

    /**
     * The folder name is "<pathWord>_<title>" after sanitizing, capped at 48 and 40 characters,
     * with fallbacks when the result is blank. For example, pathWord "abc" and title "Foo" give
     * "abc_Foo".
     */
    fun comicWorkDirectory(pathWord: String, title: String): File {
        val safeTitle = DownloadPaths.sanitizeFileName(title).take(40).ifBlank { "comic" }
        val safePathWord = DownloadPaths.sanitizeFileName(pathWord).take(48).ifBlank { "work" }
        return File(comicsRoot(), "${safePathWord}_$safeTitle")
    }

    fun novelWorkDirectory(pathWord: String, title: String): File {
        val safeTitle = DownloadPaths.sanitizeFileName(title).take(40).ifBlank { "novel" }
        val safePathWord = DownloadPaths.sanitizeFileName(pathWord).take(48).ifBlank { "work" }
        return File(novelsRoot(), "${safePathWord}_$safeTitle")
    }

    /**
     * Uses the same 48-character sanitized prefix as comicWorkDirectory, so a folder is found even
     * if the title changed. Prefix "ab" matches "ab_x" but not "abc_x". The first match in
     * listFiles order wins, and the result is null when nothing matches.
     */
    fun resolveComicWorkDirectory(pathWord: String): File? {
        val root = comicsRoot()
        if (!root.exists()) return null
        val prefix = DownloadPaths.sanitizeFileName(pathWord).take(48)
        return root.listFiles()?.firstOrNull { dir ->
            dir.isDirectory && (dir.name == prefix || dir.name.startsWith("${prefix}_"))
        }
    }

    fun resolveNovelWorkDirectory(pathWord: String): File? {
        val root = novelsRoot()
        if (!root.exists()) return null
        val prefix = DownloadPaths.sanitizeFileName(pathWord).take(48)
        return root.listFiles()?.firstOrNull { dir ->
            dir.isDirectory && (dir.name == prefix || dir.name.startsWith("${prefix}_"))
        }
    }

    fun infoFile(workDir: File): File = File(workDir, INFO_FILE_NAME)

    fun coverFile(workDir: File): File = File(workDir, COVER_FILE_NAME)

    /**
     * The index is clamped to at least 0 and zero-padded so folders sort in chapter order. Index
     * 7, uuid "u1" and name "Ch" give "007_u1_Ch".
     */
    fun chapterDirectory(workDir: File, index: Int, uuid: String, name: String): File {
        val safeName = DownloadPaths.sanitizeFileName(name).take(36).ifBlank { "chapter" }
        val safeUuid = DownloadPaths.sanitizeFileName(uuid).take(24).ifBlank { "ch" }
        return File(workDir, "${index.coerceAtLeast(0).toString().padStart(3, '0')}_${safeUuid}_$safeName")
    }

    /**
     * Pages are 1-based: pageIndex 0 or 1 both give "001". The extension follows the image URL, or
     * is jpg when the URL is blank.
     */
    fun pageFile(chapterDir: File, pageIndex: Int, imageUrl: String = ""): File {
        val ext = if (imageUrl.isBlank()) "jpg" else ComicImageFormat.pageFileExtension(imageUrl)
        return File(chapterDir, "${pageIndex.coerceAtLeast(1).toString().padStart(3, '0')}.$ext")
    }

    /** 在多种扩展名中查找已存在且大于 1KB 的页面文件 */
    fun resolveExistingPageFile(chapterDir: File, pageIndex: Int, imageUrl: String): File? {
        val primary = pageFile(chapterDir, pageIndex, imageUrl)
        val padded = pageIndex.coerceAtLeast(1).toString().padStart(3, '0')
        // The URL-derived file comes first, so it wins over a leftover file of another format.
        // distinctBy drops the duplicate when that file is already one of the fixed names.
        val candidates = listOf(
            primary,
            File(chapterDir, "$padded.jpg"),
            File(chapterDir, "$padded.png"),
            File(chapterDir, "$padded.webp"),
            File(chapterDir, "$padded.gif")
        ).distinctBy { it.absolutePath }
        return candidates.firstOrNull { it.exists() && it.length() > 1024L }
    }

    fun chapterTextFile(chapterDir: File): File = File(chapterDir, CHAPTER_TEXT_FILE)
}
