/*
 * Names chapters and finds the next chapter, with the same logic for remote DTOs and local chapter
 * info.
 */
package com.mz.game.feature.comic

import com.mz.game.data.remote.dto.ComicChapterDto

/**
 * A null or blank name falls back to a label built from sort.
 */
fun ComicChapterDto.displayName(): String =
    name?.takeIf { it.isNotBlank() } ?: "第 $sort 话"

fun findNextComicChapter(
    chapters: List<ComicChapterDto>,
    currentChapterId: Long
): ComicChapterDto? {
    if (chapters.isEmpty()) return null
    // Order comes from ascending sort, not list order. Sorts 3, 1, 2 with the current chapter at
    // sort 2 give the chapter at sort 3.
    val sorted = chapters.sortedBy { it.sort }
    val index = sorted.indexOfFirst { it.id == currentChapterId }
    if (index < 0) return null
    // Gives null when the current chapter is last.
    return sorted.getOrNull(index + 1)
}

fun ComicLocalChapterInfo.displayName(): String =
    name?.takeIf { it.isNotBlank() } ?: "第 $sort 话"

fun findNextLocalChapter(
    chapters: List<ComicLocalChapterInfo>,
    currentChapterId: Long
): ComicLocalChapterInfo? {
    if (chapters.isEmpty()) return null
    // Same rules as the remote version.
    val sorted = chapters.sortedBy { it.sort }
    val index = sorted.indexOfFirst { it.id == currentChapterId }
    if (index < 0) return null
    return sorted.getOrNull(index + 1)
}
