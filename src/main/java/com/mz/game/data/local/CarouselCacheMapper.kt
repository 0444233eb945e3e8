/*
 * Converts carousel DTOs into cache entities and entities into UI items. It decides whether remote
 * data differs from the cache by comparing string fingerprints built from the same six fields of
 * each item.
 */
package com.mz.game.data.local

import com.mz.game.data.local.entity.CarouselItemEntity
import com.mz.game.data.remote.dto.CarouselItemDto
import com.mz.game.ui.component.carousel.CarouselItem

fun CarouselItemDto.toEntity(
    cachedAt: Long = System.currentTimeMillis(),
): CarouselItemEntity =
    CarouselItemEntity(
        id = id,
        title = title,
        imageUrl = imageUrl,
        content = content,
        linkUrl = linkUrl,
        sortOrder = sortOrder,
        cachedAt = cachedAt,
    )

/**
 * Blank content, image and link strings become null so the UI can treat them as absent.
 */
fun CarouselItemEntity.toUiModel(): CarouselItem =
    CarouselItem(
        id = id,
        title = title,
        subtitle = content.ifBlank { null },
        imageUrl = imageUrl.ifBlank { null },
        linkUrl = linkUrl.ifBlank { null },
    )

/** 按列表顺序拼接的指纹，用于检测缓存数据是否变化 */
fun List<CarouselItemEntity>.entityFingerprint(): String =
    joinToString("||") { item ->
        listOf(
            item.id,
            item.title,
            item.imageUrl,
            item.content,
            item.linkUrl,
            item.sortOrder.toString(),
        ).joinToString("|")
    }

/**
 * Items are sorted by sortOrder, then id, before joining: (id b, order 1) and (id a, order 1) put
 * a's segment first. The cached list must already be in that order to match.
 */
fun List<CarouselItemDto>.dtoFingerprint(): String =
    sortedWith(compareBy<CarouselItemDto> { it.sortOrder }.thenBy { it.id })
        .joinToString("||") { item ->
            listOf(
                item.id,
                item.title,
                item.imageUrl,
                item.content,
                item.linkUrl,
                item.sortOrder.toString(),
            ).joinToString("|")
        }

fun hasCarouselDataChanged(
    cached: List<CarouselItemEntity>,
    remote: List<CarouselItemDto>,
): Boolean = cached.entityFingerprint() != remote.dtoFingerprint()
