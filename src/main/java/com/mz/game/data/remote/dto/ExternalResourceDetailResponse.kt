/*
 * Pairs a success flag with either the resource or an error text.
 */
package com.mz.game.data.remote.dto

data class ExternalResourceDetailResponse(
    val success: Boolean = false,
    val resource: ExternalResourceDetailDto? = null,
    val error: String? = null
)
