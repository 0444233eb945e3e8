/*
 * Builds a single-line search TextField with transparent colors, bound to searchInput and
 * focusable through the supplied FocusRequester. Each edit writes back into searchInput. Pressing
 * the keyboard's search action hands both searchInput and appliedQuery to submitSearch, so the
 * typed text and the applied query live in separate states. The clear button receives the same
 * searchInput state.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction

/**
 * SearchField 的输入区内容。
 * 单行输入，键盘搜索键提交搜索。
 */
internal class SearchFieldContent(
    private val focusRequester: FocusRequester,
    private val searchInput: MutableState<String>,
    private val appliedQuery: MutableState<String>
) {

    @Composable
    operator fun invoke() {
        // Reading the state here makes the field recompose after every edit; without the write in
        // onValueChange, the shown text would never change.
        val currentValue = searchInput.value
        val fieldModifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)

        // Transparent container and indicator colors remove the background fill and the underline
        // in both focused and unfocused states.
        TextField(
            value = currentValue,
            onValueChange = { searchInput.value = it },
            modifier = fieldModifier,
            placeholder = { SearchFieldPlaceholder()() },
            leadingIcon = { SearchFieldLeading()() },
            trailingIcon = { SearchClearButton(searchInput) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    submitSearch(searchInput, appliedQuery)
                }
            ),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}
