/*
 * Wraps anime video items and comic or novel work items in one sealed type, so the home screen
 * reads id, title, cover and subtitle the same way for all three. Each getter reads from the
 * wrapped item on every access.
 */
package com.mz.game.feature.home

import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.dongman.DongmanVideoItem

sealed interface HomeMediaPick {
    val id: String
    val title: String
    val coverUrl: String
    val subtitle: String

    data class Anime(val item: DongmanVideoItem) : HomeMediaPick {
        /**
         * The prefixes keep ids unique across the kinds, even when a comic and a novel share a
         * pathWord.
         */
        override val id: String get() = "dm-${item.id}"
        override val title: String get() = item.name
        override val coverUrl: String get() = item.pic
        /**
         * Blank parts are dropped before joining. A continu of "12" with a blank year gives "12",
         * and two blank parts give an empty string.
         */
        override val subtitle: String get() = listOf(item.continu, item.year).filter { it.isNotBlank() }.joinToString(" · ")
    }

    data class Comic(val item: CopyMangaWorkItem) : HomeMediaPick {
        override val id: String get() = "cm-${item.pathWord}"
        override val title: String get() = item.title
        override val coverUrl: String get() = item.coverUrl
        /**
         * Falls back to updatedAt only when author is blank.
         */
        override val subtitle: String get() = item.author.ifBlank { item.updatedAt }
    }

    data class Novel(val item: CopyMangaWorkItem) : HomeMediaPick {
        override val id: String get() = "nv-${item.pathWord}"
        override val title: String get() = item.title
        override val coverUrl: String get() = item.coverUrl
        override val subtitle: String get() = item.author.ifBlank { item.updatedAt }
    }
}
