/*
 * Names one download route by id and name, with an optional region.
 */
package com.mz.game.data.remote.dto

data class MemberDownloadRouteDto(
    val id: String = "",
    val name: String = "",
    val region: String? = null
)
