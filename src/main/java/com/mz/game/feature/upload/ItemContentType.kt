/*
 * Turns a per-file content-type function into one the lazy list calls by item index.
 */
package com.mz.game.feature.upload

import com.mz.game.data.remote.dto.UserFileDto

class ItemContentType(
    private val contentType: (UserFileDto) -> Any?,
    private val items: List<UserFileDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
