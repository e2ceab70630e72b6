/*
 * The file manager page, plus the list body it shares with the category page. The view model
 * supplies the loading flag and the files; this screen sorts them and sends route strings to
 * onNavigate: "category/<label>" for a category, and "transcript/<encoded name>" for a recording.
 */
package com.ixvono.device.ui.pages.content

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvono.device.repository.FileRepository

/** Every local file of every category, newest first; a category's label opens its page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileManagerScreen(vm: FileManagerViewModel = viewModel(), onNavigate: (String) -> Unit = {}) {
    val state by vm.uiState.collectAsState()
    Scaffold(topBar = { CenterAlignedTopAppBar(title = { Text("文件管理") }) }) { padding ->
        Column(Modifier.padding(padding)) {
            // There is one button per Category entry, in declaration order. The route carries the
            // raw label, which CategoryDetailScreen then uses as its title and load key.
            Row { FileRepository.Category.entries.forEach { c -> TextButton({ onNavigate("category/${c.label}") }) { Text(c.label) } } }
            // The sort happens here on every recomposition, not in the view model, so the view
            // model's list order doesn't matter.
            FileList(state.isLoading, state.files.sortedWith(LastModifiedDescending()), Modifier, onNavigate)
        }
    }
}

/**
 * The shared body of the file pages: a spinner while loading, an empty note, or one row per file.
 * A recording's row opens its transcript.
 */
@Composable
internal fun FileList(isLoading: Boolean, files: List<FileRepository.LocalFile>, modifier: Modifier, onNavigate: (String) -> Unit = {}) {
    // Loading is checked before emptiness, so an empty list shows the spinner until loading ends.
    when {
        isLoading -> Box(modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        files.isEmpty() -> Box(modifier.fillMaxSize(), Alignment.Center) { Text("暂无文件", color = Color.Gray) }
        else -> LazyColumn(modifier.fillMaxSize()) {
            // Paths are the item keys and must be unique in the list, because LazyColumn rejects
            // duplicate keys. Only recordings are clickable, and the name is URI-encoded so that
            // it stays one route segment; for example, "a b.wav" becomes "a%20b.wav".
            items(files, key = { it.path }) { f ->
                Box(Modifier.clickable(f.category == FileRepository.Category.RECORDINGS) { onNavigate("transcript/${Uri.encode(f.name)}") }) { FileItemContent(f) }
            }
        }
    }
}
