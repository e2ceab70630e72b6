/*
 * Gathers local files from every category into one list for the file manager screen, exposed as a
 * StateFlow.
 */
package com.ixvono.device.ui.pages.content

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.repository.FileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FileManagerViewModel(
    app: Application,
) : AndroidViewModel(app) {
    private val repo = FileRepository(app)

    data class UiState(
        val files: List<FileRepository.LocalFile> = emptyList(),
        val isLoading: Boolean = true,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState

    /**
     * Loading starts once, when the ViewModel is created; the state keeps isLoading true with an
     * empty list until it finishes.
     */
    init {
        viewModelScope.launch {
            // Files are concatenated category by category, in Category declaration order.
            val files = FileRepository.Category.entries.flatMap { repo.listFiles(it) }
            _uiState.value = UiState(files = files, isLoading = false)
        }
    }
}
