/*
 * Persists one reading-progress record per novel in a private SharedPreferences file, keyed by
 * prefix plus pathWord, so a new save replaces the previous one for that book. Each record is
 * flattened by encode into one string, with fields joined by a control-character separator, and
 * decode parses it back. init must run first; until then load returns null and save and clear do
 * nothing.
 */
package com.mz.game.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * 小说阅读进度本地存储：每部小说保存最近阅读章节、页码和滚动位置。
 */
object CopyNovelReadingProgressStore {

    private const val PREFS = "mz_novel_reading_progress"
    private const val KEY_PREFIX = "book:"
    private const val SEP = "\u0001"

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun key(pathWord: String): String = "$KEY_PREFIX$pathWord"

    fun load(pathWord: String): CopyNovelReadingProgress? {
        if (!::appContext.isInitialized) return null
        if (pathWord.isBlank()) return null
        val raw = prefs().getString(key(pathWord), null) ?: return null
        return decode(raw)
    }

    /**
     * Only one record is kept per book, so this returns null once the reader has moved on and
     * saved a different chapter.
     */
    fun loadChapter(pathWord: String, chapterUuid: String): CopyNovelReadingProgress? =
        load(pathWord)?.takeIf { it.chapterUuid == chapterUuid }

    fun save(progress: CopyNovelReadingProgress) {
        if (!::appContext.isInitialized) return
        if (progress.pathWord.isBlank()) return
        prefs()
            .edit()
            .putString(key(progress.pathWord), encode(progress))
            .apply()
    }

    /** 清除指定小说的阅读进度。 */
    fun clear(pathWord: String) {
        if (!::appContext.isInitialized) return
        if (pathWord.isBlank()) return
        prefs().edit().remove(key(pathWord)).apply()
    }

    private fun encode(progress: CopyNovelReadingProgress): String =
        listOf(
            progress.pathWord,
            progress.bookTitle,
            progress.chapterUuid,
            progress.chapterTitle,
            progress.page.toString(),
            progress.scrollParagraphIndex.toString(),
            progress.scrollOffsetPx.toString(),
            progress.updatedAt.toString()
        ).joinToString(SEP)

    private fun decode(raw: String): CopyNovelReadingProgress? {
        val p = raw.split(SEP)
        // Fewer than seven fields means the string cannot be mapped and is treated as no progress.
        if (p.size < 7) return null
        // 7 段为不含滚动偏移的旧格式，8 段含偏移
        val hasOffset = p.size >= 8
        // Unparsable or negative numbers fall back to page 1 and index and offset 0, and an
        // unparsable updatedAt falls back to 0.
        return CopyNovelReadingProgress(
            pathWord = p[0],
            bookTitle = p[1],
            chapterUuid = p[2],
            chapterTitle = p[3],
            page = p[4].toIntOrNull()?.coerceAtLeast(1) ?: 1,
            scrollParagraphIndex = p[5].toIntOrNull()?.coerceAtLeast(0) ?: 0,
            scrollOffsetPx = if (hasOffset) p[6].toIntOrNull()?.coerceAtLeast(0) ?: 0 else 0,
            updatedAt = if (hasOffset) p[7].toLongOrNull() ?: 0L else p[6].toLongOrNull() ?: 0L
        )
    }
}
