/*
 * Forwards the stored chapter to onChapterClick when invoked, but does nothing while ready is
 * false.
 */
package com.mz.game.feature.comic.aggregation

class CopyLocalChapterClick(
  private val ready: Boolean,
  private val onChapterClick: (CopyLocalChapterInfo) -> Unit,
  private val chapter: CopyLocalChapterInfo,
) : Function0<Unit> {
  override fun invoke() {
    if (ready) onChapterClick(chapter)
  }
}
