package com.ixvono.device.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Tab 定义
 */
internal data class TabDef(
    val route: String,
    val label: String,
    val sel: ImageVector,
    val unsel: ImageVector,
)
