/*
 * Turns a per-chapter contentType function into an index-based one for list items.
 */
package com.mz.game.feature.comic.aggregation

/** 按下标取出章节，再计算列表项的 contentType。 */
internal class CopyLocalChapterContentType(
  private val contentType: (CopyLocalChapterInfo) -> String,
  private val items: List<CopyLocalChapterInfo>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
