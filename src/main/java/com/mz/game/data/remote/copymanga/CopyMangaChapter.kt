/*
 * Immutable chapter value whose data-class equality compares uuid, name and index together.
 */
package com.mz.game.data.remote.copymanga

data class CopyMangaChapter(val uuid: String, val name: String, val index: Int)
