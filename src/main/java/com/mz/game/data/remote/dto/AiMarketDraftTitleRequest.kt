/*
 * A single-field body that carries only a title, which is empty by default.
 */
package com.mz.game.data.remote.dto

data class AiMarketDraftTitleRequest(
    val title: String = ""
)
