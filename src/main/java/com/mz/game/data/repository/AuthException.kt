/*
 * Auth failure with display text and, for banned accounts, its BanInfo.
 */
package com.mz.game.data.repository

class AuthException(message: String, val banInfo: BanInfo? = null) : Exception(message)
