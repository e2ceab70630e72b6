/*
 * Picks the Material color scheme from the dark and dynamic flags and wraps the content in
 * MaterialTheme with it.
 */
package com.ixvono.device.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val Brand = Color(0xFF059669)

/** 应用主题：品牌绿；dynamic 时在 Android 12+ 使用系统动态配色。 */
@Composable
fun IxvonoTheme(darkTheme: Boolean, dynamic: Boolean, content: @Composable () -> Unit) {
    val colorScheme = when {
        // Dynamic system colors exist only from API 31 (S). Below that, or with dynamic off, the
        // scheme is the stock light or dark one with only primary set to the brand green.
        dynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(LocalContext.current) else dynamicLightColorScheme(LocalContext.current)
        darkTheme -> darkColorScheme(primary = Brand)
        else -> lightColorScheme(primary = Brand)
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
