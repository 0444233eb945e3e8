/*
 * Turns a per-item key lambda into an index-based one by passing it the review at that index.
 */
package com.mz.game.feature.external

import com.mz.game.data.remote.dto.ExternalResourceReviewDto

private class LazyItemKeyFunction(
	private val key: (Any?) -> Any?,
	private val items: List<ExternalResourceReviewDto>,
) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? = key(items[index])
}
