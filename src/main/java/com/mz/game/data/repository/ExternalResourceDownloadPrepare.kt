/*
 * Carries a resolved download URL, target file name and size in bytes.
 */
package com.mz.game.data.repository

data class ExternalResourceDownloadPrepare(
    val downloadUrl: String,
    val fileName: String,
    val fileSizeBytes: Long
)
