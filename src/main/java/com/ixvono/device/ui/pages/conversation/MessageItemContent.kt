package com.ixvono.device.ui.pages.conversation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MessageItemContent(
    private val items: List<Any>,
    private val vm: ConversationViewModel
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a MessageUi; any other element throws ClassCastException here.
        val msg = items[index] as ConversationViewModel.MessageUi
        when (msg.role) {
            ConversationViewModel.Role.USER -> UserBubble(msg)
            ConversationViewModel.Role.AI -> AiBubble(msg, vm)
            ConversationViewModel.Role.SYSTEM -> SystemBubble(msg.text)
        }
    }
}
