/*
 * One theme: path word, title and work count, defaulting to zero.
 */
package com.mz.game.data.remote.copymanga

data class CopyMangaThemeCategory(
    val pathWord: String,
    val title: String,
    val count: Int = 0
)
