/*
 * Two novel reader layout modes, saved by ordinal, so entry order matters.
 */
package com.mz.game.data.local

enum class CopyNovelReaderMode { PAGE, SCROLL }
