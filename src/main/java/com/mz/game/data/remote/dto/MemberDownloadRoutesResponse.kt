/*
 * Wraps a list of routes with a success flag and optional error text.
 */
package com.mz.game.data.remote.dto

data class MemberDownloadRoutesResponse(
    val success: Boolean = false,
    val routes: List<MemberDownloadRouteDto>? = null,
    val error: String? = null
)
