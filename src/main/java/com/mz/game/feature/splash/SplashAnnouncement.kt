/*
 * Holds an announcement's title, message and tag; tag falls back to a default when omitted.
 */
package com.mz.game.feature.splash

data class SplashAnnouncement(
    val title: String,
    val message: String,
    val tag: String = "欢迎"
)
