/*
 * Novel reader preferences whose defaults match the fallbacks the settings store uses when a key
 * is absent.
 */
package com.mz.game.data.local

data class CopyNovelReaderSettings(
    val mode: CopyNovelReaderMode = CopyNovelReaderMode.SCROLL,
    val fontSizeSp: Float = 17f,
    val lineHeight: Float = 1.5f,
    val theme: CopyNovelReaderTheme = CopyNovelReaderTheme.DEFAULT,
    val volumeKeyPaging: Boolean = true,
    val autoResume: Boolean = true,
)
