/*
 * Immutable value pairing a chapter title with an ordered list of image URL strings.
 */
package com.mz.game.data.remote.copymanga

data class CopyMangaChapterRead(val chapterTitle: String, val imageUrls: List<String>)
