package com.mz.game.feature.comic.aggregation

/** 本地下载的作品信息（漫画或小说）。 */
data class CopyLocalInfo(
  val pathWord: String = "",
  val title: String = "",
  val author: String = "",
  val coverUrl: String = "",
  val kind: String = KIND_COMIC,
  val chapters: List<CopyLocalChapterInfo> = emptyList(),
  val complete: Boolean = false,
  val updatedAt: Long = 0L,
) {
  /**
   * CopyChapterItem treats any kind other than KIND_NOVEL as a comic.
   */
  companion object {
    const val KIND_COMIC = "comic"
    const val KIND_NOVEL = "novel"
  }
}
