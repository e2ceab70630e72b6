/*
 * Draws a maze-style icon on a square canvas: a rounded outer frame inset 15% from each edge, with
 * four wall segments laid on a 3×3 grid of cells inside it, all stroked in the given color at 2dp.
 */
package com.ixvono.device.ui.nav

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 迷宫 / 拼图风格图标
 */
@Composable
fun MazeIcon(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        // p is the inset and c one cell; at 24dp and density 1, s=24, p=3.6, c=(24−7.2)/3=5.6.
        val s = size.toPx(); val p = s * 0.15f; val c = (s - 2*p)/3f; val ps = 2.dp.toPx()
        drawRoundRect(color, Rect(p,p,s-p,s-p).topLeft, Rect(p,p,s-p,s-p).size, CornerRadius(3f,3f), style = Stroke(width=ps))
        // Walls lie on the grid lines p+c and p+2c, and each touches the frame at one end, leaving
        // gaps as passages.
        drawLine(color, Offset(p+c,p+c), Offset(s-p,p+c), strokeWidth=ps)
        drawLine(color, Offset(p,p+c*2), Offset(s-p-c,p+c*2), strokeWidth=ps)
        drawLine(color, Offset(p+c,p), Offset(p+c,p+c), strokeWidth=ps)
        drawLine(color, Offset(p+c*2,p+c), Offset(p+c*2,s-p), strokeWidth=ps)
    }
}
