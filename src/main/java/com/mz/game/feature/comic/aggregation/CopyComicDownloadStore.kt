/*
 * Stores each downloaded work as a directory under the comics root, with a JSON info file read and
 * written through the shared Retrofit Gson. Lookups turn a path word into a work directory and
 * then read its info. Listing a chapter's pages also requires that chapter to be marked complete
 * and to name a folder.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.RetrofitClient
import java.io.File
import java.util.Locale

/** 已下载漫画的本地信息读写、列表、章节页文件查询与删除。 */
object CopyComicDownloadStore {

    private val gson = RetrofitClient.gson

    fun listDownloaded(): List<Pair<File, CopyLocalInfo>> {
        val root = CopyLocalPaths.comicsRoot()
        if (!root.exists()) return emptyList()
        return root.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { dir ->
                val info = readInfo(dir) ?: return@mapNotNull null
                // Any other kind is skipped, as are directories whose info is missing or cannot be
                // parsed.
                if (info.kind != "comic") return@mapNotNull null
                dir to info
            }
            ?.sortedByDescending { it.second.updatedAt }
            .orEmpty()
    }

    fun readInfo(workDir: File): CopyLocalInfo? {
        val f = CopyLocalPaths.infoFile(workDir)
        if (!f.exists()) return null
        // Unreadable or malformed JSON yields null instead of throwing, so callers treat it like a
        // missing work.
        return runCatching {
            gson.fromJson(f.readText(), CopyLocalInfo::class.java)
        }.getOrNull()
    }

    fun writeInfo(workDir: File, info: CopyLocalInfo) {
        workDir.mkdirs()
        CopyLocalPaths.infoFile(workDir).writeText(gson.toJson(info))
    }

    fun findByPathWord(pathWord: String): Pair<File, CopyLocalInfo>? {
        val dir = CopyLocalPaths.resolveComicWorkDirectory(pathWord) ?: return null
        val info = readInfo(dir) ?: return null
        return dir to info
    }

    fun deleteByPathWord(pathWord: String): Boolean {
        // When no directory matches, the work counts as already deleted and this returns true.
        val dir = CopyLocalPaths.resolveComicWorkDirectory(pathWord) ?: return true
        return deleteWork(dir)
    }

    fun deleteWork(workDir: File): Boolean {
        if (!workDir.exists()) return true
        // Success needs the delete to finish without throwing and the directory to be gone
        // afterwards, so a partial delete returns false.
        return runCatching { workDir.deleteRecursively() }.getOrDefault(false) &&
            !workDir.exists()
    }

    fun listChapterPageFiles(pathWord: String, chapterUuid: String): List<File> {
        val (workDir, info) = findByPathWord(pathWord) ?: return emptyList()
        val ch = info.chapters.firstOrNull { it.uuid == chapterUuid } ?: return emptyList()
        if (!ch.complete || ch.folder.isBlank()) return emptyList()
        return listChapterPages(File(workDir, ch.folder))
    }

    fun listChapterPages(chapterDir: File): List<File> {
        if (!chapterDir.exists()) return emptyList()
        val exts = setOf("jpg", "jpeg", "png", "webp", "gif")
        return chapterDir.listFiles()
            ?.filter { it.isFile && exts.contains(it.extension.lowercase(Locale.ROOT)) }
            ?.sortedBy { it.name }
            .orEmpty()
    }
}
