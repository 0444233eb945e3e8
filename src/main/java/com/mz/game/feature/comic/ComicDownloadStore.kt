package com.mz.game.feature.comic

import com.mz.game.data.remote.RetrofitClient
import java.io.File
import java.util.Locale

/** 已下载禁漫作品的本地信息读写、列表、章节页文件查询与删除（目录结构见 [ComicLocalPaths]）。 */
object ComicDownloadStore {

    private val gson = RetrofitClient.gson

    /** 有 info.json 的作品目录，最近更新的在前。 */
    fun listDownloaded(): List<Pair<File, ComicLocalInfo>> {
        val root = ComicLocalPaths.comicsRoot()
        if (!root.exists()) return emptyList()
        return root.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { dir -> readInfo(dir)?.let { dir to it } }
            ?.sortedByDescending { it.second.updatedAt }
            .orEmpty()
    }

    /** 缺失或无法解析的 info.json 返回 null。 */
    fun readInfo(workDir: File): ComicLocalInfo? {
        val f = ComicLocalPaths.infoFile(workDir)
        if (!f.exists()) return null
        return runCatching { gson.fromJson(f.readText(), ComicLocalInfo::class.java) }.getOrNull()
    }

    fun writeInfo(workDir: File, info: ComicLocalInfo) {
        workDir.mkdirs()
        ComicLocalPaths.infoFile(workDir).writeText(gson.toJson(info))
    }

    fun findByWorkId(workId: Long): Pair<File, ComicLocalInfo>? {
        val dir = ComicLocalPaths.resolveWorkDirectory(workId) ?: return null
        val info = readInfo(dir) ?: return null
        return dir to info
    }

    /** 没有对应目录时视为已删除。 */
    fun deleteWorkById(workId: Long): Boolean {
        val dir = ComicLocalPaths.resolveWorkDirectory(workId) ?: return true
        return runCatching { dir.deleteRecursively() }.getOrDefault(false) && !dir.exists()
    }

    /** 章节目录中的页图，按文件名（页码）排序。 */
    fun listChapterPages(chapterDir: File): List<File> {
        if (!chapterDir.exists()) return emptyList()
        val exts = setOf("jpg", "jpeg", "png", "webp", "gif")
        return chapterDir.listFiles()
            ?.filter { it.isFile && exts.contains(it.extension.lowercase(Locale.ROOT)) }
            ?.sortedBy { it.name }
            .orEmpty()
    }
}
