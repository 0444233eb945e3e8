/*
 * Adapts a per-item content-type lambda into an index-based function by looking up the review at
 * that index.
 */
package com.mz.game.feature.external

import com.mz.game.data.remote.dto.ExternalResourceReviewDto

private class LazyItemContentTypeFunction(
	private val contentType: (Any?) -> Any?,
	private val items: List<ExternalResourceReviewDto>,
) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
