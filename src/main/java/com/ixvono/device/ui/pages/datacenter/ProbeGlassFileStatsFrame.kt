package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.glass.GlassBleManager
import com.ixvono.device.protocol.glass.Ac55ParsedFrame
import kotlinx.coroutines.flow.first

/** Waits for the first AC55 frame with command 0x42 and at least two payload bytes. */
private suspend fun probeGlassFileStatsFrame(gb: GlassBleManager): Ac55ParsedFrame =
    gb.frames.first {
        // Reads the command byte as unsigned 0..255 before comparing.
        val cmd = it.cmd.toInt() and 0xFF
        cmd == 0x42 && it.payload.size >= 2
    }
