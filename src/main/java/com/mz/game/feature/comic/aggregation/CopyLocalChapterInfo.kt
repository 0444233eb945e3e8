package com.mz.game.feature.comic.aggregation

/** 单章信息。 */
data class CopyLocalChapterInfo(
  val uuid: String = "",
  val index: Int = 0,
  val name: String = "",
  val folder: String = "",
  val pageCount: Int = 0,
  val complete: Boolean = false,
)
