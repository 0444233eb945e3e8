/*
 * Request body carrying one bio string, which cannot be null.
 */
package com.mz.game.data.remote.dto

data class UpdateBioRequest(
    val bio: String,
)
