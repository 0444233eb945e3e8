/*
 * Holds one play entry: a required play value, with playZh and part defaulting to empty strings.
 */
package com.mz.game.data.remote.dongman

data class DongmanPart(
    val play: String,
    val playZh: String = "",
    val part: String = "",
)
