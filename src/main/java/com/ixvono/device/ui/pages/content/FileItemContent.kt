package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import com.ixvono.device.repository.FileRepository

// Row content for one entry of the file list, looked up by its index in the list.
class FileItemContent(private val items: List<FileRepository.LocalFile>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie in 0 until items.size, or this throws IndexOutOfBoundsException, so
        // the caller's item count must match this list.
        val file = items[index]
        ListItem(
            headlineContent = {
                FileItemTitle(file)
            },
            supportingContent = {
                FileItemSubtitle(file)
            },
            leadingContent = {
                FileItemIcon()
            }
        )
    }

}
