/*
 * Stores downloaded novels on disk as JSON through the shared Gson: each work directory holds an
 * info file, and each chapter folder holds a chapter text file. Listing scans the novels root and
 * keeps only directories whose info parses with kind "novel", newest updatedAt first. Reads go
 * through findByPathWord and then the chapter entry in the info. So writeInfo must mark a chapter
 * complete with its folder before readChapter returns it.
 */
package com.mz.game.feature.comic.aggregation

import com.google.gson.Gson
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.copymanga.CopyNovelChapterRead
import java.io.File

object CopyNovelDownloadStore {

    private val gson: Gson = RetrofitClient.gson

    fun listDownloaded(): List<Pair<File, CopyLocalInfo>> {
        val root = CopyLocalPaths.novelsRoot()
        if (!root.exists()) return emptyList()
        return root.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { dir -> readInfo(dir)?.let { it.takeIf { i -> i.kind == "novel" } }?.let { dir to it } }
            ?.sortedByDescending { it.second.updatedAt }
            .orEmpty()
    }

    fun readInfo(workDir: File): CopyLocalInfo? {
        val file = CopyLocalPaths.infoFile(workDir)
        if (!file.exists()) return null
        return runCatching { gson.fromJson(file.readText(), CopyLocalInfo::class.java) }.getOrNull()
    }

    fun writeInfo(workDir: File, info: CopyLocalInfo) {
        workDir.mkdirs()
        CopyLocalPaths.infoFile(workDir).writeText(gson.toJson(info))
    }

    fun findByPathWord(pathWord: String): Pair<File, CopyLocalInfo>? {
        val dir = CopyLocalPaths.resolveNovelWorkDirectory(pathWord) ?: return null
        val info = readInfo(dir) ?: return null
        return dir to info
    }

    fun deleteByPathWord(pathWord: String): Boolean {
        // A path word that resolves to no directory counts as already deleted, so this returns
        // true.
        val dir = CopyLocalPaths.resolveNovelWorkDirectory(pathWord) ?: return true
        return deleteWork(dir)
    }

    fun deleteWork(workDir: File): Boolean {
        if (!workDir.exists()) return true
        val ok = runCatching { workDir.deleteRecursively() }.getOrDefault(false)
        // Success needs the directory to be gone afterwards, so a partial recursive delete returns
        // false.
        return ok && !workDir.exists()
    }

    fun readChapter(pathWord: String, chapterUuid: String): CopyNovelChapterRead? {
        val (dir, info) = findByPathWord(pathWord) ?: return null
        val chapterInfo = info.chapters.firstOrNull { it.uuid == chapterUuid } ?: return null
        // Incomplete chapters, or chapters with a blank folder name, count as not downloaded.
        if (!chapterInfo.complete || chapterInfo.folder.isBlank()) return null
        val chapterDir = File(dir, chapterInfo.folder)
        val file = CopyLocalPaths.chapterTextFile(chapterDir)
        if (!file.exists()) return null
        // A chapter file that fails to parse, or parses with no paragraphs, is treated as missing.
        return runCatching { gson.fromJson(file.readText(), CopyNovelChapterRead::class.java) }
            .getOrNull()
            ?.takeIf { it.paragraphs.isNotEmpty() }
    }

    fun writeChapter(chapterDir: File, read: CopyNovelChapterRead) {
        chapterDir.mkdirs()
        CopyLocalPaths.chapterTextFile(chapterDir).writeText(gson.toJson(read))
    }
}
