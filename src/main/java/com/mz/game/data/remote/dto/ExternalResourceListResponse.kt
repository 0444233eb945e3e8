/*
 * Wraps one page of resource list items with a success flag, paging values, sort, total and error
 * text.
 */
package com.mz.game.data.remote.dto

data class ExternalResourceListResponse(
    val success: Boolean = false,
    val page: Int = 1,
    val size: Int = 20,
    val sort: String? = null,
    val total: Int = 0,
    val list: List<ExternalResourceListItemDto>? = null,
    val error: String? = null,
)
