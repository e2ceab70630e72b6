/*
 * Renders one file-list row as a Material 3 ListItem, with the file name as headline, a gray
 * summary line as supporting text and a leading document icon.
 */
package com.ixvono.device.ui.pages.content

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.ixvono.device.repository.FileRepository

// Row content for one entry of the file list.
@Composable
internal fun FileItemContent(file: FileRepository.LocalFile) {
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

@Composable
internal fun FileItemTitle(file: FileRepository.LocalFile) = Text(file.name, maxLines = 1)

/** Category, size (and length for recordings) and the day, e.g. "录音 · 312KB · 0:09 · 今天". */
@Composable
internal fun FileItemSubtitle(file: FileRepository.LocalFile) {
    // Only recordings get a length segment, and it is derived from the byte size; other categories
    // get an empty string, so no stray separator appears.
    val dur = if (file.category == FileRepository.Category.RECORDINGS) " · " + FileRepository.formatDuration(file.size) else ""
    // A FileRepository is created from the composition's Context only to turn the timestamp into a
    // day label.
    val day = FileRepository(LocalContext.current).formatDate(file.lastModified)
    Text("${file.category.label} · ${FileRepository.formatSize(file.size)}$dur · $day", color = Color.Gray)
}

/**
 * The icon is decorative, so a null contentDescription keeps screen readers from announcing it.
 */
@Composable
internal fun FileItemIcon() = Icon(Icons.Default.Description, contentDescription = null, tint = BrandPrimary)
