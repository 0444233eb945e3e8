package com.mz.game.feature.search

import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.data.remote.dto.HotPostDto

/** 多分区关键字结果容器 */
internal data class MediaSearchSections(
    val hotPosts: List<HotPostDto> = emptyList(),
    val copyComics: List<com.mz.game.data.remote.copymanga.CopyMangaWorkItem> = emptyList(),
    val copyNovels: List<com.mz.game.data.remote.copymanga.CopyMangaWorkItem> = emptyList(),
    val jinman: List<ComicWorkDto> = emptyList(),
    val anime: List<com.mz.game.data.remote.dongman.DongmanVideoItem> = emptyList(),
    val loading: Boolean = false,
)

/**
 * All fields are non-null, and data-class equality compares all four,
 * so posters sharing an id but differing in title are unequal.
 */
internal data class SearchPoster(val id: String, val title: String, val coverUrl: String, val subtitle: String)
