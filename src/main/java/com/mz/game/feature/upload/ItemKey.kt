/*
 * Adapts a per-file key function to index lookup, and indexes outside items throw.
 */
package com.mz.game.feature.upload

import com.mz.game.data.remote.dto.UserFileDto

/** 按索引取列表项并返回其 key。 */
class ItemKey(
    private val key: (UserFileDto) -> Any,
    private val items: List<UserFileDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
