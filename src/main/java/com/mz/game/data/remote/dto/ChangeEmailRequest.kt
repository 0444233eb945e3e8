/*
 * Holds a new email address together with a code string.
 */
package com.mz.game.data.remote.dto

data class ChangeEmailRequest(val newEmail: String, val code: String)
