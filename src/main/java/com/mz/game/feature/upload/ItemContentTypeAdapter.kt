/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.mz.game.feature.upload

import com.mz.game.data.remote.dto.UserFileDto

class ItemContentTypeAdapter(
    private val contentType: (UserFileDto) -> Any?,
    private val items: List<UserFileDto>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
