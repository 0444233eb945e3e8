/*
 * Request body for a software comment that carries only the pinned flag.
 */
package com.mz.game.data.remote.dto

data class PinSoftwareCommentRequest(val pinned: Boolean)
