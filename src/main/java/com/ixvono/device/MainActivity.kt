package com.ixvono.device

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.ixvono.device.ui.nav.AppNav
import com.ixvono.device.ui.theme.IxvonoTheme

/**
 * 应用入口 Activity:解析深链中的 agentCode 后挂载 Compose 导航。
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // deep-link:ixvono://ai/{agentCode}
        val deepLinkAgentCode = parseAgentDeepLink(intent)

        setContent {
            // Light theme is forced and dynamic colour is turned off, so the system dark setting
            // and wallpaper colours have no effect here.
            IxvonoTheme(darkTheme = false, dynamic = false) {
                AppNav(deepLinkAgentCode = deepLinkAgentCode)
            }
        }
    }

    private fun parseAgentDeepLink(intent: Intent?): String? {
        // A null intent, or one without a data URI, returns null straight away.
        val uri = intent?.data ?: return null
        // ixvono://ai/{code}
        if (uri.scheme == "ixvono" && uri.host == "ai") {
            val code = uri.pathSegments.firstOrNull()
            if (!code.isNullOrBlank()) return code
        }
        return null
    }
}
