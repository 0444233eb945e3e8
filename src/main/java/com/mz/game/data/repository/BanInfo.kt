/*
 * Ban details from an auth reply: trimmed reason, optional trimmed unban value.
 */
package com.mz.game.data.repository

data class BanInfo(
    val reason: String,
    val unbanAt: String?
)
