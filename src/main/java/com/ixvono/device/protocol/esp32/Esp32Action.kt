package com.ixvono.device.protocol.esp32

/** Pendant commands; [action] is the name sent in {"type":"cmd","action":…}. */
public enum class Esp32Action(public val action: String) {
    TIME_SYNC("time_sync"),
    SET_HTTP_KEY("set_http_key"),
    SYNC_AP("sync_ap"),
    KEEP_ALIVE("keep_alive"),
    DELETE("delete"),
    SYNC_DONE("sync_done"),
    SYNC_STATUS("sync_status"),
    WIFI_STATS("wifi_stats"),
    START_MEETING("start_meeting"),
    STOP_MEETING("stop_meeting"),
    /** The device manager's 面容拍照 (mode 1) / 拍照教学 (mode 2); the mode goes as param. */
    FACE_CAPTURE("face_capture"),
    /** 翻译教学; the mode goes as param. */
    TRANSLATE_CAPTURE("translate_capture"),
}
