package com.mz.game.data.remote.dto

/** The member card code as the user typed it. */
data class RedeemMemberCardRequest(
    val code: String
)
