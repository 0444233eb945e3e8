/*
 * Holds one external resource's full record, including counts, size, publisher and optional tag
 * and asset lists, as an immutable data class.
 */
package com.mz.game.data.remote.dto

/**
 * Every field has a default, so a no-argument instance has id 0, an empty title, zero counts and
 * null elsewhere.
 */
data class ExternalResourceDetailDto(
    val id: Long = 0,
    val title: String = "",
    val platform: String? = null,
    val contentType: String? = null,
    val ageRating: String? = null,
    val iconUrl: String? = null,
    val summary: String? = null,
    val description: String? = null,
    val downloadCount: Int = 0,
    val favoriteCount: Int = 0,
    val reviewCount: Int = 0,
    val avgScore: Double? = null,
    val publishedAt: String? = null,
    val fileSizeBytes: Long = 0,
    val versionName: String? = null,
    val packageName: String? = null,
    val publisherUserId: Long? = null,
    val publisherNickname: String? = null,
    val publisherAvatar: String? = null,
    val tags: List<ExternalResourceTagDto>? = null,
    val assets: List<ExternalResourceAssetDto>? = null
)
