/*
 * Decodes one JSON payload, such as a string returned by Esp32FrameParser.feed, into an
 * Esp32Response. The type string selects the variant, and each field is read by trying its listed
 * keys in order, falling back to a default when absent or of the wrong shape. Unrecognised types
 * come back as Unknown carrying the raw object instead of failing.
 */
package com.ixvono.device.protocol.esp32

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * 解析单个 JSON 响应。字段容错：固件短键和全名都识别。
 */
public object Esp32ResponseParser {

    /**
     * isLenient lets the tree parser accept non-strict JSON such as unquoted strings.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    public fun parse(jsonStr: String): Esp32Response {
        // Malformed JSON throws from parseToJsonElement, and a non-object top level such as an
        // array throws from jsonObject; neither is caught here.
        val obj = json.parseToJsonElement(jsonStr).jsonObject
        // The short key t wins over type; with neither present the result is Unknown with type "?"
        // and the whole object kept.
        val t = obj["t"]?.asString() ?: obj["type"]?.asString()
                ?: return Esp32Response.Unknown("?", obj)
        // Short and long names map to the same variant: f and file_list give FileList, fe and
        // file_list_end give FileListEnd, e and error give CmdError. Missing numbers default to 0
        // and strings to empty, except ap, whose port defaults to 80 and whose open, when absent,
        // is true only if pwd is missing or empty.
        return when (t) {
            "f"             -> Esp32Response.FileList(
                name = obj["n"]?.asString() ?: obj["name"]?.asString() ?: "",
                size = obj["s"]?.asLong() ?: obj["size"]?.asLong() ?: 0,
            )
            "fe"            -> Esp32Response.FileListEnd(
                count = obj["c"]?.asInt() ?: obj["count"]?.asInt() ?: 0,
            )
            "file_info"     -> Esp32Response.FileInfo(
                name = obj["name"]?.asString() ?: "",
                size = obj["size"]?.asLong() ?: 0,
                total = obj["total"]?.asInt() ?: 0,
            )
            "file_data"     -> {
                // Unlike file_info, name, size and total stay null here when absent.
                Esp32Response.FileData(
                    index = obj["index"]?.asInt() ?: 0,
                    data = obj["data"]?.asString() ?: "",
                    name = obj["name"]?.asString(),
                    size = obj["size"]?.asLong(),
                    total = obj["total"]?.asInt(),
                )
            }
            "file_end"      -> Esp32Response.FileEnd
            "file_list_end" -> Esp32Response.FileListEnd(
                count = obj["c"]?.asInt() ?: obj["count"]?.asInt() ?: 0,
            )
            "file_list"     -> Esp32Response.FileList(
                name = obj["n"]?.asString() ?: obj["name"]?.asString() ?: "",
                size = obj["s"]?.asLong() ?: obj["size"]?.asLong() ?: 0,
            )
            "sync_status"   -> Esp32Response.SyncStatus(
                total = obj["total"]?.asInt() ?: 0,
                newest = obj["newest"]?.asLong() ?: 0,
            )
            "motion"        -> Esp32Response.Motion(obj)
            "state"         -> Esp32Response.FirmwareState(
                stateName = obj["firmware_state"]?.asString() ?: "",
            )
            "ok"            -> Esp32Response.CmdOk
            "e", "error"    -> Esp32Response.CmdError(
                message = obj["m"]?.asString() ?: obj["message"]?.asString() ?: "",
            )
            "ip"            -> Esp32Response.Ip(
                ip = obj["ip"]?.asString() ?: obj["i"]?.asString() ?: "",
            )
            "ap"            -> Esp32Response.ApReady(
                ready = obj["ok"]?.asBool() ?: false,
                ssid = obj["ssid"]?.asString() ?: "",
                password = obj["pwd"]?.asString() ?: "",
                ip = obj["ip"]?.asString() ?: "",
                port = obj["port"]?.asInt() ?: 80,
                open = obj["open"]?.asBool()
                    ?: obj["pwd"]?.asString().isNullOrEmpty(),
                message = obj["msg"]?.asString() ?: "",
            )
            "audio_ready"   -> Esp32Response.AudioReady(
                file = obj["name"]?.asString() ?: "",
                url = obj["ip"]?.asString() ?: "",
            )
            "audio"         -> Esp32Response.Audio(
                index = obj["index"]?.asInt() ?: 0,
                data = obj["data"]?.asString() ?: "",
            )
            "sync"          -> Esp32Response.Sync(
                state = obj["state"]?.asString() ?: "",
            )
            "time_sync"     -> Esp32Response.TimeSync(
                state = obj["state"]?.asString() ?: "",
            )
            "wake_active"   -> Esp32Response.WakeActive(
                ip = obj["ip"]?.asString() ?: "",
                port = obj["port"]?.asInt() ?: 0,
                reason = obj["mode"]?.asString(),
            )
            "set_http_key"  -> Esp32Response.SetHttpKeyAck(
                ok = obj["ok"]?.asBool() ?: false,
            )
            "wifi_stats"    -> Esp32Response.WifiStats(obj)
            "audio_stream"  -> Esp32Response.AudioStream(
                state = obj["state"]?.asString() ?: "",
            )
            else            -> Esp32Response.Unknown(type = t, raw = obj)
        }
    }

    /**
     * Returns a primitive's content, so 42 reads as "42"; JSON null is a primitive whose content
     * is the text null, while an object or array gives null and so the default.
     */
    private fun JsonElement.asString(): String? =
        (this as? JsonPrimitive)?.content
    /**
     * longOrNull parses the content, so a quoted "123" also works; fractional values give null.
     */
    private fun JsonElement.asLong(): Long? =
        (this as? JsonPrimitive)?.longOrNull
    /**
     * Values outside the Int range give null rather than being truncated.
     */
    private fun JsonElement.asInt(): Int? =
        (this as? JsonPrimitive)?.intOrNull
    /**
     * Anything other than a boolean literal, such as 1, gives null and so the caller's default.
     */
    private fun JsonElement.asBool(): Boolean? =
        (this as? JsonPrimitive)?.booleanOrNull
}
