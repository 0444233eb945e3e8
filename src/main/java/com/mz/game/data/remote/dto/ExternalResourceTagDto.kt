/*
 * A resource tag with a numeric id, a name and an optional slug.
 */
package com.mz.game.data.remote.dto

data class ExternalResourceTagDto(
    val id: Long = 0,
    val name: String = "",
    val slug: String? = null,
)
