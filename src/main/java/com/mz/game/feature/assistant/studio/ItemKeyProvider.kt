/*
 * Does the same index-to-item lookup for the key function, so an out-of-range index throws.
 */
package com.mz.game.feature.assistant.studio

import java.io.File

internal class ItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<File>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
