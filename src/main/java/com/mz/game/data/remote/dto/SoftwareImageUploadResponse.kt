/*
 * Carries the reply to an image upload: a success flag plus optional key, url and error text.
 */
package com.mz.game.data.remote.dto

data class SoftwareImageUploadResponse(
    val success: Boolean = false,
    val key: String? = null,
    val url: String? = null,
    val error: String? = null,
    val detail: String? = null
)
