/*
 * Asks an AI service to turn today's recording transcripts into a to-do list, a review or meeting
 * minutes, and lets the user save that result as a note or copy it. generate() builds a prompt
 * from the subclass's getQaType() value and publishes progress, text or an error through one
 * UiState flow. save() and copyToClipboard() read generatedText from that flow when called, so
 * before a successful generate() save() does nothing and the clipboard gets an empty string. The
 * three subclasses differ only in the type string they return.
 */
package com.ixvono.device.ui.pages.tools

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.db.NoteEntity
import com.ixvono.device.service.AiService
import com.ixvono.device.service.ChatMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

open class ToolsViewModel(app: Application) : AndroidViewModel(app) {

    protected val appCtx get() = getApplication<IxvonoApp>()
    /**
     * Created on first use, so the service is built only once the Application and its
     * transcriptRepo are reachable.
     */
    protected val aiService by lazy { AiService(appCtx.transcriptRepo) }

    data class UiState(
        val generatedText: String = "",
        val isGenerating: Boolean = false,
        val error: String? = null,
    )

    protected val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // 子类覆盖：决定 prompt 风格，同时用作笔记的类型/标签和剪贴板标签
    protected open fun getQaType(): String = "todo"

    open fun generate() {
        viewModelScope.launch {
            // Each step assigns a fresh UiState, so starting a run clears the previous text and
            // error at once.
            _uiState.value = UiState(isGenerating = true)
            try {
                val context = appCtx.transcriptRepo.buildTodayContextString()
                // 根据 type 拼不同 prompt
                val prompt = when (getQaType()) {
                    "todo" -> "以下是用户今日的录音转写，请从中提取所有待办事项，整理成清晰的清单格式：\n$context"
                    "review" -> "以下是用户今日的录音转写，请生成复盘总结（含已完成事项、待改进点、下一步计划）：\n$context"
                    "minutes" -> "以下是用户今日的录音转写，请生成结构化的会议纪要（含参会人、讨论要点、决议）：\n$context"
                    else -> context
                }
                val messages = listOf(ChatMessage("user", prompt))
                val result = aiService.chat(messages, AiService.Type.QWEN)
                // An empty result or the exact literal reply string both count as no content.
                if (result.isNotEmpty() && result != "无回复") {
                    _uiState.value = UiState(generatedText = result)
                } else {
                    // This notice goes into error, not generatedText, so save() and
                    // copyToClipboard() never take it for content.
                    _uiState.value = UiState(error = "AI 返回空内容，请确认今日已有录音转写")
                }
            } catch (e: Exception) {
                // If the exception has no message, the interpolation prints "null"; otherwise the
                // message is cut to 80 characters.
                _uiState.value = UiState(error = "生成失败: ${e.message?.take(80)}")
            }
        }
    }

    open fun save() {
        viewModelScope.launch {
            val text = _uiState.value.generatedText
            // Blank text is skipped, so no empty note is ever inserted.
            if (text.isBlank()) return@launch
            appCtx.database.noteDao().insert(
                NoteEntity(
                    type = getQaType(),
                    tag = getQaType(),
                    content = text,
                    createdAt = System.currentTimeMillis()
                )
            )
        }
    }

    fun copyToClipboard() {
        val cm = appCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The type string doubles as the clip's label.
        cm.setPrimaryClip(ClipData.newPlainText(getQaType(), _uiState.value.generatedText))
    }
}

class TodoViewModel(app: Application) : ToolsViewModel(app) {
    override fun getQaType() = "todo"
}

class MinutesViewModel(app: Application) : ToolsViewModel(app) {
    override fun getQaType() = "minutes"
}

class ReviewViewModel(app: Application) : ToolsViewModel(app) {
    override fun getQaType() = "review"
}
