/*
 * Result of creating a hot post: its id, a message and a status.
 */
package com.mz.game.data.repository

data class HotPostCreateResult(
    val id: String,
    val message: String,
    val status: String,
)
