/*
 * Sorts local files by lastModified, newest first.
 */
package com.ixvono.device.ui.pages.content

import com.ixvono.device.repository.FileRepository
import kotlin.comparisons.compareValues

// Orders files newest first.
class LastModifiedDescending : Comparator<FileRepository.LocalFile> {
    override fun compare(
        a: FileRepository.LocalFile,
        b: FileRepository.LocalFile
    ): Int {
        // Swapping the arguments reverses the order: with a=200 and b=100 the result is negative,
        // so a comes first, and equal times give 0.
        return compareValues(b.lastModified, a.lastModified)
    }
}
