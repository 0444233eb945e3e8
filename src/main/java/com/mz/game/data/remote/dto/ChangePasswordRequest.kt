/*
 * Holds the old and new password strings as one value.
 */
package com.mz.game.data.remote.dto

data class ChangePasswordRequest(val oldPassword: String, val newPassword: String)
