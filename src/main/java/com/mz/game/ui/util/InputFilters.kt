/*
 * Strips or checks input so only ASCII letters and digits remain; empty text passes the check.
 */
package com.mz.game.ui.util

private val AlphanumericRegex = Regex("[^a-zA-Z0-9]")

fun filterAlphanumericInput(input: String): String {
    return input.replace(AlphanumericRegex, "")
}

fun isAlphanumericInput(input: String): Boolean {
    return input.isEmpty() || input.matches(Regex("^[a-zA-Z0-9]+$"))
}
