package com.mz.game.feature.comic.aggregation

/** items 的默认 contentType：始终为 null */
private val DefaultItemKey: (Any?) -> Any? = { null }
