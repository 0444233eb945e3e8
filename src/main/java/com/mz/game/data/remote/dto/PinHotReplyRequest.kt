/*
 * Request body for a hot reply that carries only the pinned flag.
 */
package com.mz.game.data.remote.dto

data class PinHotReplyRequest(val pinned: Boolean)
