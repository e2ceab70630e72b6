/*
 * Two screens, meeting minutes and review summary, each place a shared QaPanel in a Scaffold under
 * a BlTopBar. Each reads its view model's uiState and passes the generated text, busy flag and
 * error down to the panel. The panel's generate, save and copy callbacks go back to the same
 * model. The two screens differ only in their title text and the templateKey, "minutes" or
 * "review".
 */
package com.ixvono.device.ui.pages.tools

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

// ─── 会议纪要 ───────────────────────────────────────────────────────
@Composable
fun MinutesScreen(model: MinutesViewModel = viewModel()) {
    // collectAsState turns uiState into Compose state, so each new emission recomposes the panel.
    // The default viewModel() ties the model to the nearest ViewModelStoreOwner, so its state
    // outlives recomposition.
    val state by model.uiState.collectAsState()
    // The Scaffold passes content padding p, which is applied to the QaPanel so the panel is not
    // drawn under the top bar.
    Scaffold(
        topBar = {
            BlTopBar(
                title = { Text("会议纪要", style = BlTextStyles.topBarTitle) },
            )
        },
        content = { p ->
            QaPanel(
                title = "会议纪要",
                templateKey = "minutes",
                generatedText = state.generatedText,
                isGenerating = state.isGenerating,
                onGenerate = { model.generate() },
                onSave = { model.save() },
                onCopy = { model.copyToClipboard() },
                error = state.error,
                modifier = Modifier.padding(p)
            )
        }
    )
}

// ─── 复盘总结 ───────────────────────────────────────────────────────
@Composable
fun ReviewScreen(model: ReviewViewModel = viewModel()) {
    // The ReviewViewModel state is read the same way as in MinutesScreen, so changes to the state
    // fields must be made in both screens.
    val state by model.uiState.collectAsState()
    Scaffold(
        topBar = {
            BlTopBar(
                title = { Text("复盘总结", style = BlTextStyles.topBarTitle) },
            )
        },
        content = { p ->
            QaPanel(
                title = "复盘总结",
                templateKey = "review",
                generatedText = state.generatedText,
                isGenerating = state.isGenerating,
                onGenerate = { model.generate() },
                onSave = { model.save() },
                onCopy = { model.copyToClipboard() },
                error = state.error,
                modifier = Modifier.padding(p)
            )
        }
    )
}
