/*
 * Holds one resource entry from a remote list, with counts, average score, file size and optional
 * tags.
 */
package com.mz.game.data.remote.dto

/**
 * Every property has a default, so absent fields become zero, empty text or null.
 */
data class ExternalResourceListItemDto(
    val id: Long = 0,
    val title: String = "",
    val platform: String? = null,
    val contentType: String? = null,
    val ageRating: String? = null,
    val iconUrl: String? = null,
    val summary: String? = null,
    val downloadCount: Int = 0,
    val favoriteCount: Int = 0,
    val reviewCount: Int = 0,
    val avgScore: Double? = null,
    val publishedAt: String? = null,
    val fileSizeBytes: Long = 0,
    val coverMediaUrl: String? = null,
    val tags: List<ExternalResourceTagDto>? = null,
)
