package com.ixvono.device

/**
 * One setting per outside host the app talks to, read where the code builds an address.
 * Each is a JVM system property whose default is the address the app was written for; the start
 * command and the tests point every one of them at the stand-ins on 127.0.0.1.
 */
object HostSettings {
    /** The app's own server, e.g. "https://203.0.113.10:3000/api". */
    val backendBaseUrl: String get() = System.getProperty("ixvono.backend", "https://203.0.113.10:3000/api")

    /** DashScope base; its realtime WebSocket is the same address with ws(s) instead of http(s). */
    val dashscopeBase: String get() = System.getProperty("ixvono.dashscope", "https://dashscope.aliyuncs.com")
    val dashscopeWsBase: String get() = dashscopeBase.replaceFirst("http", "ws")

    /** The pendant's hotspot file server. */
    val pendantHost: String get() = System.getProperty("ixvono.pendant.host", "192.168.4.1")
    val pendantPort: Int get() = Integer.getInteger("ixvono.pendant.port", 80)

    /** The glasses' hotspot file server, as host[:port]. */
    val glassHost: String get() = System.getProperty("ixvono.glass.host", "192.168.169.1")
}
