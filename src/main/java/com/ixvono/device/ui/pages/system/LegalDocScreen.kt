/*
 * Shows a full-screen page with a fixed Chinese title in a centered top bar, and the legal_doc
 * string resource as scrollable body text.
 */
package com.ixvono.device.ui.pages.system

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixvono.device.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalDocScreen() {
    // The Scaffold's inner padding is applied before verticalScroll, so the scroll area starts
    // below the top bar; the 16dp padding comes after it, so it sits inside the scrolled content.
    Scaffold(
        topBar = { CenterAlignedTopAppBar(title = { Text("用户协议与隐私政策") }) },
        content = { innerPadding ->
            Box(modifier = Modifier.padding(innerPadding).verticalScroll(rememberScrollState()).padding(16.dp)) {
                Text(stringResource(R.string.legal_doc))
            }
        },
    )
}
