package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.protocol.esp32.Esp32Response
import kotlinx.coroutines.flow.first

/** Waits for the FILE_STATS reply only -- ignores every other Esp32Response variant. */
private suspend fun DataCenterViewModel.probeFileStatsResp(): Esp32Response =
    appCtx.esp32Ble.responses.first {
        // Error replies also end the wait, so a failed request still resumes the caller.
        it is Esp32Response.FileStatsResp || it is Esp32Response.FileStatsErr
    }
