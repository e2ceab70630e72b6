/*
 * Typed forms of the pendant's JSON replies, with one subclass per reply kind. A `when` over
 * Esp32Response without an else must list every subclass, so each `when` like that needs a new
 * branch when a subclass is added. Unknown keeps the reply's type name and its raw object; Motion
 * and WifiStats carry only the raw object.
 */
package com.ixvono.device.protocol.esp32

import kotlinx.serialization.json.JsonObject

/** One JSON reply of the pendant, as [Esp32ResponseParser] reads it. */
public sealed class Esp32Response {
    /**
     * One listed file; the closing FileListEnd carries the count.
     */
    public data class FileList(val name: String, val size: Long) : Esp32Response()
    public data class FileListEnd(val count: Int) : Esp32Response()
    public data class FileInfo(val name: String, val size: Long, val total: Int) : Esp32Response()
    /**
     * Unlike FileInfo, name, size and total are nullable here, so code reading a chunk has to
     * handle them being absent.
     */
    public data class FileData(
        val index: Int,
        val data: String,
        val name: String?,
        val size: Long?,
        val total: Int?,
    ) : Esp32Response()
    /**
     * FileEnd and CmdOk carry no fields, so they are singletons and are matched with `is` or ==.
     */
    public object FileEnd : Esp32Response()
    public data class SyncStatus(val total: Int, val newest: Long) : Esp32Response()
    public data class Motion(val raw: JsonObject) : Esp32Response()
    public data class FirmwareState(val stateName: String) : Esp32Response()
    public object CmdOk : Esp32Response()
    public data class CmdError(val message: String) : Esp32Response()
    public data class Ip(val ip: String) : Esp32Response()
    /** The hotspot acknowledgement ("ap"). */
    public data class ApReady(
        val ready: Boolean,
        val ssid: String,
        val password: String,
        val ip: String,
        val port: Int,
        val open: Boolean,
        val message: String,
    ) : Esp32Response()
    public data class AudioReady(val file: String, val url: String) : Esp32Response()
    public data class Audio(val index: Int, val data: String) : Esp32Response()
    public data class Sync(val state: String) : Esp32Response()
    public data class TimeSync(val state: String) : Esp32Response()
    /**
     * reason is nullable; ip and port are always present.
     */
    public data class WakeActive(val ip: String, val port: Int, val reason: String?) : Esp32Response()
    public data class SetHttpKeyAck(val ok: Boolean) : Esp32Response()
    public data class WifiStats(val raw: JsonObject) : Esp32Response()
    public data class AudioStream(val state: String) : Esp32Response()
    public data class Unknown(val type: String, val raw: JsonObject) : Esp32Response()
}
