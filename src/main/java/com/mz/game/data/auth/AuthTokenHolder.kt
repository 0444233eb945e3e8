/*
 * Keeps the current auth token in a volatile in-memory slot, storing blank values as null.
 */
package com.mz.game.data.auth

object AuthTokenHolder {
    @Volatile
    private var token: String? = null

    fun get(): String? = token

    fun set(value: String?) {
        token = value?.takeIf { it.isNotBlank() }
    }

    fun clear() {
        token = null
    }
}
