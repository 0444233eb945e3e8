/*
 * Wraps one detail lookup: success flag, optional item, optional error message.
 */
package com.mz.game.data.remote.dto

data class SoftwareDetailResponse(
    val success: Boolean = false,
    val item: SoftwareDetailDto? = null,
    val error: String? = null
)
