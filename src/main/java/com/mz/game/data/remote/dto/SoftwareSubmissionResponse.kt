/*
 * Submission reply holding a success flag, an optional message or error, and detail.
 */
package com.mz.game.data.remote.dto

data class SoftwareSubmissionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val item: SoftwareDetailDto? = null,
    val error: String? = null
)
