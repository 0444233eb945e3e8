/*
 * Node record where weight defaults to 1 and updatedAt to 0L.
 */
package com.mz.game.data.remote.dto

data class AiGraphNodeDto(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val kind: String = "fact",
    val weight: Int = 1,
    val updatedAt: Long = 0L
)
