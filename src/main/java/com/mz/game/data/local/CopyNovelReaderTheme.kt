/*
 * Novel reader themes, saved by ordinal, so reordering remaps stored choices.
 */
package com.mz.game.data.local

enum class CopyNovelReaderTheme { DEFAULT, SEPIA, DARK, GREEN }
