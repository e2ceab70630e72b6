package com.ixvono.device.ui.pages.conversation

import android.content.Context
import android.net.Uri
import android.util.Base64

import com.ixvono.device.service.AiService
import com.ixvono.device.service.ChatMessage

import kotlinx.coroutines.flow.update

/**
 * 文件选择处理器（纯 Kotlin class）。
 */
internal class FilePickHandler(
    private val context: Context,
    private val uri: Uri,
    private val viewModel: ConversationViewModel
) {
    suspend fun handle() {
        try {
            val contentResolver = context.contentResolver
            val mimeType = contentResolver.getType(uri) ?: "image/*"
            // The whole file is held in memory. A null stream returns before any UI change.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            val base64Content = Base64.encodeToString(bytes, Base64.NO_WRAP)

            val isImage = mimeType.startsWith("image/")

            val displayMsg = ConversationViewModel.MessageUi(
                id = System.currentTimeMillis(),
                role = ConversationViewModel.Role.USER,
                content = if (isImage) "[图片]" else "[文件: ${uri.lastPathSegment}]"
            )
            // isStreaming stays true until the reply below or the catch clears it.
            viewModel._uiState.update {
                it.copy(messages = it.messages + displayMsg, isStreaming = true)
            }

            val response = if (isImage) {
                viewModel.aiService.sendImageMessage(
                    base64Image = base64Content,
                    mimeType = mimeType
                )
            } else {
                viewModel.aiService.chat(
                    messages = listOf(
                        ChatMessage(
                            role = "user",
                            content = "请分析以下文件内容"
                        )
                    ),
                    type = AiService.Type.QWEN
                )
            }

            val replyMsg = ConversationViewModel.MessageUi(
                id = System.currentTimeMillis(),
                role = ConversationViewModel.Role.AI,
                content = response
            )
            viewModel._uiState.update {
                it.copy(messages = it.messages + replyMsg, isStreaming = false)
            }
        } catch (e: Exception) {
            // The user message stays after any failure, including read errors. A null exception
            // message shows as "null"; longer ones are cut to 60 characters.
            viewModel._uiState.update {
                it.copy(
                    errorMessage = "文件处理失败: ${e.message?.take(60)}",
                    isStreaming = false
                )
            }
        }
    }
}
