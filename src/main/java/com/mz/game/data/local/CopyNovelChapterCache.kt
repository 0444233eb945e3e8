/*
 * Caches novel chapter bodies as Gson JSON files under the app cache dir, one file per path word
 * and chapter UUID. Until init runs, read returns null, has returns false and write does nothing.
 */
package com.mz.game.data.local

import android.content.Context
import com.google.gson.Gson
import com.mz.game.data.remote.copymanga.CopyNovelChapterRead
import java.io.File

/** 缓存小说章节正文 */
object CopyNovelChapterCache {

    private const val DIR = "novel_chapters"
    private val gson = Gson()
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun read(pathWord: String, chapterUuid: String): CopyNovelChapterRead? {
        if (!::appContext.isInitialized) return null
        val file = cacheFile(pathWord, chapterUuid)
        if (!file.exists()) return null
        // Malformed JSON gives null instead of throwing, and a stored chapter with no paragraphs
        // counts as a miss.
        return runCatching {
            gson.fromJson(file.readText(), CopyNovelChapterRead::class.java)
        }.getOrNull()?.takeIf { it.paragraphs.isNotEmpty() }
    }

    fun write(pathWord: String, chapterUuid: String, read: CopyNovelChapterRead) {
        if (!::appContext.isInitialized || read.paragraphs.isEmpty()) return
        val file = cacheFile(pathWord, chapterUuid)
        file.parentFile?.mkdirs()
        // Write errors are swallowed, which leaves the chapter uncached.
        runCatching { file.writeText(gson.toJson(read)) }
    }

    fun has(pathWord: String, chapterUuid: String): Boolean {
        if (!::appContext.isInitialized) return false
        return cacheFile(pathWord, chapterUuid).exists()
    }

    private fun cacheFile(pathWord: String, chapterUuid: String): File {
        // Characters other than ASCII letters, digits, underscore and hyphen become underscores,
        // so "ab.c/1" becomes "ab_c_1" and each key stays one path segment.
        val safePath = pathWord.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        val safeChapter = chapterUuid.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        return File(appContext.cacheDir, "$DIR/$safePath/$safeChapter.json")
    }
}
