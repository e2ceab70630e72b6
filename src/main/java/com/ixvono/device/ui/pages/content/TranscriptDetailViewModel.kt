/*
 * Holds one transcript for a detail screen: load looks it up by file name inside the view model's
 * coroutine scope and publishes it through a read-only state flow.
 */
package com.ixvono.device.ui.pages.content

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.db.TranscriptEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 转写详情的数据源：按 fileName 查单条 [TranscriptEntity]。
 */
class TranscriptDetailViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Null until the first lookup finishes, or when the lookup yields null.
     */
    private val _transcript = MutableStateFlow<TranscriptEntity?>(null)
    val transcript: StateFlow<TranscriptEntity?> = _transcript

    fun load(fileName: String) {
        viewModelScope.launch {
            // Each call starts its own coroutine, so when loads overlap, the value from the one
            // that finishes last is kept.
            _transcript.value =
                getApplication<IxvonoApp>().database.transcriptDao().getByFileName(fileName)
        }
    }
}
