/*
 * One labelled progress line: a current count toward a goal that defaults to one.
 */
package com.mz.game.data.remote.dto

data class ActivityProgressItemDto(
    val label: String = "",
    val current: Int = 0,
    val goal: Int = 1
)
