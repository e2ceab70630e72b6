package com.ixvono.device.ui.pages.devicemanager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * 激活对话框按钮文字：激活进行中显示"激活中…"，否则显示"激活"。
 */
internal class ActivationDialogButtonText(
    private val state: State<ActivationDialogViewModel.State>
) {
    /**
     * The RowScope receiver fits a button's content slot; reading state.value here relabels it
     * whenever isActivating changes.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (state.value.isActivating) "激活中…" else "激活"
        )
    }
}
