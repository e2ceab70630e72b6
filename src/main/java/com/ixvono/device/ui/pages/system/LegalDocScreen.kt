package com.ixvono.device.ui.pages.system

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun LegalDocScreen() {
    // innerPadding keeps the content clear of the top bar slot.
    Scaffold(
        topBar = { },
        content = { innerPadding ->
            Box(modifier = Modifier.padding(innerPadding))
        },
    )
}
