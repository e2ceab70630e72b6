package com.ixvono.device.ui.pages.conversation

import com.ixvono.device.device.glass.GlassAiManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Glass AI 状态收集器（访问 ConversationViewModel 的 _uiState）。
 */
internal class GlassAiStateCollector(
    private val viewModel: ConversationViewModel
) : FlowCollector<GlassAiManager.State> {

    override suspend fun emit(value: GlassAiManager.State) {
        // This when is an exhaustive expression, so a new GlassAiManager state will not compile
        // until it is mapped here.
        val realtimeState = when (value) {
            GlassAiManager.State.IDLE -> ConversationViewModel.RealtimeState.IDLE
            GlassAiManager.State.LISTENING -> ConversationViewModel.RealtimeState.LISTENING
            // RECOGNIZING has no UI state of its own and shows as THINKING.
            GlassAiManager.State.RECOGNIZING -> ConversationViewModel.RealtimeState.THINKING
            GlassAiManager.State.THINKING -> ConversationViewModel.RealtimeState.THINKING
            GlassAiManager.State.SPEAKING -> ConversationViewModel.RealtimeState.SPEAKING
        }
        // A single update keeps both fields consistent.
        viewModel._uiState.update {
            it.copy(
                isGlassModeActive = value != GlassAiManager.State.IDLE,
                realtimeState = realtimeState
            )
        }
    }
}
