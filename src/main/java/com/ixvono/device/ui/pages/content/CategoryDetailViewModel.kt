/*
 * Loads the local files of one category for a detail screen and exposes them as a StateFlow. The
 * screen calls load with a category label; until that finishes, the state stays empty with
 * isLoading true.
 */
package com.ixvono.device.ui.pages.content

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.repository.FileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CategoryDetailViewModel(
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
     * Each call starts a new coroutine, and whichever finishes last sets the state.
     */
    fun load(category: String) {
        viewModelScope.launch {
            // A label matching no Category falls back to RECORDINGS rather than failing.
            val cat = FileRepository.Category.entries.find { it.label == category }
                ?: FileRepository.Category.RECORDINGS
            val files = repo.listFiles(cat)
            _uiState.value = UiState(files = files, isLoading = false)
        }
    }
}
