package com.mz.game.feature.comic.aggregation

/**
 * Orders chapters by ascending index, using compareValues.
 */
private val ChapterIndexComparator = Comparator<CopyLocalChapterInfo> { a, b ->
    compareValues(a.index, b.index)
}
