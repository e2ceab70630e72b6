package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.protocol.esp32.Esp32Response

private class SyncStatusCheck : suspend (com.ixvono.device.protocol.esp32.Esp32Response) -> Boolean {
    /**
     * Matches any SyncStatus response whatever its contents; other response types give false.
     */
    override suspend fun invoke(r: com.ixvono.device.protocol.esp32.Esp32Response) = r is Esp32Response.SyncStatus
}
