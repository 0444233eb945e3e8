package com.mz.game.data.local.cache

import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.remote.dto.ActivityDto
import com.mz.game.data.remote.dto.HotPostDto

/**
 * 首页扩展数据缓存 payload。
 * 动漫/漫画/小说、置顶热帖与活动合并在同一个 payload 中，缺失时各字段为空列表。
 */
data class CachedHomeExtrasPayload(
    val anime: List<DongmanVideoItem> = emptyList(),
    val comics: List<CopyMangaWorkItem> = emptyList(),
    val novels: List<CopyMangaWorkItem> = emptyList(),
    /** 置顶热帖。 */
    val pinnedHotPosts: List<HotPostDto> = emptyList(),
    /** 活动。 */
    val activities: List<ActivityDto> = emptyList()
)
