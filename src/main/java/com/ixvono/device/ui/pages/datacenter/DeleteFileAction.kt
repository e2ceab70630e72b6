package com.ixvono.device.ui.pages.datacenter

import java.io.File
import kotlinx.coroutines.CoroutineScope

/** 删除本地音频文件及其转写记录，然后刷新列表 */
private class DeleteFileAction(
    private val item: com.ixvono.device.ui.pages.datacenter.DataCenterViewModel.FileItem,
    private val viewModel: DataCenterViewModel,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Keeps the last path segment, e.g. "a/b.wav" → "b.wav"; a trailing '/' falls back to the
        // full name.
        val sndName = item.name.substringAfterLast('/').ifEmpty { item.name }
        val sndFile = File(viewModel.appCtx.filesDir, "sounds/$sndName")
        if (sndFile.exists()) sndFile.delete()
        // Transcript delete errors are ignored, so the list still refreshes.
        try { viewModel.appCtx.database.transcriptDao().deleteByFileName(item.name) } catch (_: Exception) {}
        viewModel.cache.clear(); viewModel.loadTab()
    }
}
