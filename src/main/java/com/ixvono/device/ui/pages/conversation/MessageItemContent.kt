/*
 * Picks the bubble for one message by its role; only AI bubbles also get the view model.
 */
package com.ixvono.device.ui.pages.conversation

import androidx.compose.runtime.Composable

@Composable
internal fun MessageItemContent(msg: ConversationViewModel.MessageUi, vm: ConversationViewModel) {
        when (msg.role) {
            ConversationViewModel.Role.USER -> UserBubble(msg)
            ConversationViewModel.Role.AI -> AiBubble(msg, vm)
            ConversationViewModel.Role.SYSTEM -> SystemBubble(msg.text)
        }
}
