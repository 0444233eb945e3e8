/*
 * A source pairing a string id with a label.
 */
package com.mz.game.data.remote.dto

data class ExternalSourceDto(
    val id: String = "",
    val label: String = "",
)
