/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package com.mz.game.feature.search

private fun MediaPosterRowContentType(contentType: (Any) -> Any?, items: List<Any>): (Int) -> Any? = { index ->
    contentType(items[index])
}
