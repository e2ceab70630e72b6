package com.ixvono.device.ui.pages.conversation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AiBubbleItem(
    private val vm: ConversationViewModel,
    private val state: State<ConversationViewModel.UiState>
) : @Composable LazyItemScope.() -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        // Builds a new AI message from the streaming text on every recomposition, always with id
        // -1.
        AiBubble(
            msg = ConversationViewModel.MessageUi(
                id = -1,
                role = ConversationViewModel.Role.AI,
                text = state.value.streamingText
            ),
            vm = vm
        )
    }
}
