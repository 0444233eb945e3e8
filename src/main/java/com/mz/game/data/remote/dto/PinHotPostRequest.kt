/*
 * Request body for a hot post that carries only the pinned flag.
 */
package com.mz.game.data.remote.dto

data class PinHotPostRequest(val pinned: Boolean)
