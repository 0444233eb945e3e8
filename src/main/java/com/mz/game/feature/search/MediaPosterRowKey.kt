/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package com.mz.game.feature.search

private fun MediaPosterRowKey(key: (Any) -> Any, items: List<Any>): (Int) -> Any = { index ->
    key(items[index])
}
