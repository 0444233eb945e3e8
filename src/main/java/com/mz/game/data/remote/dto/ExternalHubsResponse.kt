/*
 * Wraps the server's hub list, which may be null before it goes to merge.
 */
package com.mz.game.data.remote.dto

data class ExternalHubsResponse(
    val success: Boolean = false,
    val hubs: List<ExternalHubDto>? = null,
    val error: String? = null
)
