/*
 * Describes one resource asset, and every field has a default when absent.
 */
package com.mz.game.data.remote.dto

data class ExternalResourceAssetDto(
    val id: Long = 0L,
    val assetType: String? = null,
    val assetUrl: String? = null,
    val sortOrder: Int = 0
)
