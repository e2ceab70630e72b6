package com.ixvono.device.ui.pages.tools

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

// ─── 待办事项 ───────────────────────────────────────────────────────
@Composable
fun TodoScreen(model: TodoViewModel = viewModel()) {
    val state by model.uiState.collectAsState()
    // The title and templateKey are passed by position. Both are Strings, so if QaPanel's
    // parameters were reordered they would swap without any compile error.
    Scaffold(
        topBar = { BlTopBar(title = { Text("待办事项", style = BlTextStyles.topBarTitle) }) },
        content = { p ->
            QaPanel("待办事项", "todo", state.generatedText, state.isGenerating,
                onGenerate = { model.generate() }, onSave = { model.save() },
                onCopy = { model.copyToClipboard() }, error = state.error, modifier = Modifier.padding(p))
        }
    )
}
