/*
 * Holds what is stored for one downloaded comic or novel, and finds its cover file by resolving
 * the work directory from pathWord according to kind.
 */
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
  /** 作品目录里的封面文件；作品目录已不存在时为 null。 */
  fun coverFile(): java.io.File? =
    (if (kind == KIND_NOVEL) CopyLocalPaths.resolveNovelWorkDirectory(pathWord) else CopyLocalPaths.resolveComicWorkDirectory(pathWord))
      ?.let(CopyLocalPaths::coverFile)

  /**
   * coverFile treats any kind other than KIND_NOVEL, including unknown strings, as a comic.
   */
  companion object {
    const val KIND_COMIC = "comic"
    const val KIND_NOVEL = "novel"
  }
}
