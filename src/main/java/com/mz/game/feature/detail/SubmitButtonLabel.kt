/*
 * Shows one of two fixed labels, depending on ratingSubmitting, which SubmitRatingAction sets to
 * true while its request runs.
 */
package com.mz.game.feature.detail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SubmitButtonLabel(
    ratingSubmitting: MutableState<Boolean>
) {
    Text(if (ratingSubmitting.value) "提交中..." else "提交")
}
