package com.ixvono.device.ui.pages.conversation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SummaryBubbleItem(
    private val state: State<ConversationViewModel.UiState>
) : @Composable LazyItemScope.() -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        // Reading state.value during composition makes this bubble recompose whenever the
        // transcript count changes.
        SummaryBubble(state.value.todayTranscriptCount)
    }
}
