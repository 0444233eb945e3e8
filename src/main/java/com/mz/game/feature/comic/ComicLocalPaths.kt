/*
 * Builds the on-disk layout for cached comics under the download root: one folder per work holding
 * the info file, the cover and one folder per chapter of numbered page images. comicsRoot creates
 * missing folders, so every path lookup can touch the disk. Lookups by id scan the root instead of
 * rebuilding the title-based name.
 */
package com.mz.game.feature.comic

import com.mz.game.download.DownloadPaths
import java.io.File

/**
 * 漫画本地缓存路径（位于下载根目录下）。
 *
 * ```
 * 根/漫画/<workId>_<漫画名>/
 *   info.json
 *   cover.jpg
 *   <sort>_<chapterId>_<章节名>/
 *     001.jpg
 * ```
 */
object ComicLocalPaths {
    const val COMICS_FOLDER_NAME = "漫画"
    const val INFO_FILE_NAME = "info.json"
    const val COVER_FILE_NAME = "cover.jpg"

    fun comicsRoot(): File {
        DownloadPaths.ensureRootDirectory()
        return File(DownloadPaths.rootDirectory(), COMICS_FOLDER_NAME).apply {
            if (!exists()) mkdirs()
        }
    }

    fun workDirectory(workId: Long, title: String): File {
        // A sanitized title is cut to 40 characters, and a blank one falls back, e.g. work 7 with
        // no title gives 7_comic.
        val safe = DownloadPaths.sanitizeFileName(title).take(40).ifBlank { "comic" }
        return File(comicsRoot(), "${workId}_$safe")
    }

    /** 返回第一个名为 `workId` 或 `workId_*` 的目录。 */
    fun resolveWorkDirectory(workId: Long): File? {
        val root = comicsRoot()
        if (!root.exists()) return null
        // The trailing underscore keeps id 12 from matching 123_x; listFiles order decides among
        // several matches.
        return root.listFiles()?.firstOrNull { dir ->
            dir.isDirectory && (dir.name == workId.toString() || dir.name.startsWith("${workId}_"))
        }
    }

    fun infoFile(workDir: File): File = File(workDir, INFO_FILE_NAME)

    fun coverFile(workDir: File): File = File(workDir, COVER_FILE_NAME)

    fun chapterDirectory(workDir: File, sort: Int, chapterId: Long, name: String): File {
        val safeName = DownloadPaths.sanitizeFileName(name).take(36).ifBlank { "chapter" }
        // Sort 5, id 9 gives 005_9_name; sorts above 999 keep all digits.
        return File(workDir, "${sort.toString().padStart(3, '0')}_${chapterId}_$safeName")
    }

    fun pageFile(chapterDir: File, pageIndex: Int, imageUrl: String = ""): File {
        // Indexes below 1 become 001.
        val name = "${pageIndex.coerceAtLeast(1).toString().padStart(3, '0')}.${
            if (imageUrl.isBlank()) "jpg" else ComicImageFormat.pageFileExtension(imageUrl)
        }"
        return File(chapterDir, name)
    }

    /** 优先匹配当前 URL 扩展名，其次常见格式。 */
    fun resolveExistingPageFile(chapterDir: File, pageIndex: Int, imageUrl: String): File? {
        val base = pageIndex.coerceAtLeast(1).toString().padStart(3, '0')
        val candidates = buildList {
            add(pageFile(chapterDir, pageIndex, imageUrl))
            add(File(chapterDir, "$base.jpg"))
            add(File(chapterDir, "$base.gif"))
        }.distinctBy { it.absolutePath }
        // Files of 1024 bytes or less count as absent.
        return candidates.firstOrNull { it.exists() && it.length() > 1024 }
    }
}
