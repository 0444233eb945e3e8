/*
 * Holds a download link, file name and expiry, or an error text.
 */
package com.mz.game.data.remote.dto

data class ExternalResourceDownloadResponse(
    val success: Boolean = false,
    val downloadUrl: String? = null,
    val fileName: String? = null,
    val expiresIn: Int? = null,
    val error: String? = null
)
