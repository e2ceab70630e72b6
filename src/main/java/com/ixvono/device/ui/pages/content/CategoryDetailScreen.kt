/*
 * Shows one category's files. The label passed in is both the page title and what the view model
 * loads by, and the list body is the FileList it shares with the file manager page.
 */
package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

/** The local files of one category, named by its label ("录音", "照片", "视频", "文档"). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryDetailScreen(category: String, vm: CategoryDetailViewModel = viewModel(), onNavigate: (String) -> Unit = {}) {
    // Keyed on category, so load runs again when the route changes to another label, but not on an
    // ordinary recomposition.
    LaunchedEffect(category) { vm.load(category) }
    val state by vm.uiState.collectAsState()
    // The Scaffold padding goes to FileList, so the list stays below the top bar.
    Scaffold(topBar = { CenterAlignedTopAppBar(title = { Text(category) }) }) { padding ->
        FileList(state.isLoading, state.files, Modifier.padding(padding), onNavigate)
    }
}
