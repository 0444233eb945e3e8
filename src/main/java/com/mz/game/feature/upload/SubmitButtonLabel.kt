/*
 * Picks the submit button's text from whether a save is running and whether an existing submission
 * is being edited.
 */
package com.mz.game.feature.upload

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SubmitButtonLabel(
    isEditMode: Boolean,
    submitting: Boolean
) {
    // The in-progress label takes precedence, so during any save it shows even in edit mode.
    Text(if (submitting) "保存中..." else if (isEditMode) "保存修改" else "提交审核")
}
