/*
 * Sorts download progress entries by title in ascending natural order.
 */
package com.mz.game.feature.comic.aggregation

private val TitleComparator = Comparator<CopyDownloadProgress> { a, b ->
    compareValues(a.title, b.title)
}
