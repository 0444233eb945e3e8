package com.mz.game.feature.comic

import java.io.File

/** 每套漫画独立的缓存描述文件 `info.json`。 */
data class ComicLocalInfo(
    val workId: Long = 0,
    val title: String = "",
    val author: String = "",
    val coverUrl: String = "",
    val chapters: List<ComicLocalChapterInfo> = emptyList(),
    val complete: Boolean = false,
    val updatedAt: Long = 0,
) {
    /** 本地封面文件；作品目录不存在时为 null。 */
    fun coverFile(): File? = ComicLocalPaths.resolveWorkDirectory(workId)?.let(ComicLocalPaths::coverFile)

    /** 该作品曾经联网加载过的图片地址（封面），删除下载时一并清出图片缓存。 */
    fun imageUrls(): List<String> = listOf(coverUrl).filter { it.isNotBlank() }
}
