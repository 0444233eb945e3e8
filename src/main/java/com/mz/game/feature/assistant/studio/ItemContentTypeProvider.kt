/*
 * Turns a contentType function that takes an item into one that takes an index, by looking up
 * items[index].
 */
package com.mz.game.feature.assistant.studio

import java.io.File

internal class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<File>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
