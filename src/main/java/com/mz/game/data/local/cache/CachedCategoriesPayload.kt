package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.SoftwareCategoryDto

/** 软件分类列表的缓存 payload。 */
data class CachedCategoriesPayload(val categories: List<SoftwareCategoryDto>)
