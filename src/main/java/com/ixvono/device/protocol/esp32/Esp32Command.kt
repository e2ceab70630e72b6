/*
 * Builds a command frame: a JSON object with type "cmd" and the action's string is serialized and
 * handed to Esp32Frame.build, which throws if the UTF-8 payload exceeds 544 bytes.
 */
package com.ixvono.device.protocol.esp32

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * ESP32 命令帧构建器：
 *   {"type":"cmd","action":"<action>"}
 * 带参数时按 action 选择键名：
 *   SET_HTTP_KEY → "key"
 *   TIME_SYNC    → "ts"
 *   其余         → "param"
 */
public fun buildEsp32CommandFrame(action: Esp32Action, param: String? = null): ByteArray {
    val payload = buildJsonObject {
        put("type", "cmd")
        put("action", action.action)
        // With a null param the object holds only type and action, and never an empty parameter
        // key.
        if (param != null) {
            val key = when (action) {
                Esp32Action.TIME_SYNC -> "ts"
                Esp32Action.SET_HTTP_KEY -> "key"
                else -> "param"
            }
            put(key, param)
        }
    }
    return Esp32Frame.build(Json.encodeToString(JsonObject.serializer(), payload))
}
