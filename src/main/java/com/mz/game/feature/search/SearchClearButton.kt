/*
 * Shows a clear button only while the shared search input holds text; tapping it resets that state
 * to an empty string.
 */
package com.mz.game.feature.search

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SearchClearButton(searchInput: MutableState<String>) {
    if (searchInput.value.isNotEmpty()) {
        IconButton(onClick = { searchInput.value = "" }) {
            Text(
                text = "×",
            )
        }
    }
}
