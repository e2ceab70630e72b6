/*
 * Passes the UI state's today transcript count to SummaryBubble, which recomposes when that count
 * changes.
 */
package com.ixvono.device.ui.pages.conversation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun SummaryBubbleItem(state: State<ConversationViewModel.UiState>) {
        SummaryBubble(state.value.todayTranscriptCount)
}
