/*
 * Two content kinds, comics and novels, each with its display label.
 */
package com.mz.game.feature.comic.aggregation

internal enum class CopyMangaContentTab(val label: String) {
    Comic("漫画"),
    Novel("小说")
}
