package com.mz.game.feature.comic.aggregation

/**
 * Orders chapters by ascending index, using compareValues; chapters with equal index compare as
 * equal.
 */
class ChapterIndexComparator : Comparator<CopyLocalChapterInfo> {
  override fun compare(a: CopyLocalChapterInfo, b: CopyLocalChapterInfo): Int =
    compareValues(a.index, b.index)
}
