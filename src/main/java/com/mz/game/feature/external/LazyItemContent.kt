/*
 * Draws one review row of a lazy list: the review at the given index as a card tied to the
 * selected resource's source, followed by an inset divider.
 */
package com.mz.game.feature.external

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.dto.ExternalResourceReviewDto

internal class LazyItemContent(
	private val items: List<ExternalResourceReviewDto>,
	private val detail: MutableState<com.mz.game.domain.model.ExternalResourceDisplayItem>,
) {
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		index: Int,
	) {
		// Index must lie within items; the scope parameter is not used.
		val review = items[index]
		ExternalReviewCard(review, detail.value.sourceId)
		HorizontalDivider(
			modifier = Modifier.padding(horizontal = 16.dp),
		)
	}
}
