/*
 * Shows a hint text in the input field while the UI state's input text is empty, then draws the
 * field's inner content.
 */
package com.ixvono.device.ui.pages.conversation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

@Composable
internal fun InputPlaceholderSlot(state: State<ConversationViewModel.UiState>, inner: @Composable () -> Unit) {
        // Reading state.value here makes the hint appear or vanish as the text is typed or
        // cleared.
        if (state.value.inputText.isEmpty()) {
            Text(
                text = "\u8F93\u5165\u6D88\u606F...",
                color = ColorHint,
                fontSize = 14.sp
            )
        }
        inner()
}
