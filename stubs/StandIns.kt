/*
 * Starts the plain stand-ins (stubs/) on 127.0.0.1 for the start command and the tests, and points
 * the app's host settings (HostSettings) at them.
 */
package com.ixvono.device.stubs

class StandIns private constructor(private val backend: BackendStandIn) {

    fun stop() {
        backend.stop()
    }

    companion object {
        /** [devices] names the device stand-ins a steps file asks for ("with pendant", "with glasses"). */
        fun start(@Suppress("UNUSED_PARAMETER") devices: List<String> = emptyList()): StandIns {
            // Every outside host points at this machine; hosts without a stand-in get a closed port.
            System.setProperty("ixvono.dashscope", "http://127.0.0.1:9")
            System.setProperty("ixvono.pendant.host", "127.0.0.1")
            System.setProperty("ixvono.pendant.port", "9")
            System.setProperty("ixvono.glass.host", "127.0.0.1:9")
            val backend = BackendStandIn.start()
            System.setProperty("ixvono.backend", backend.url)
            return StandIns(backend)
        }

        /** A steps-file command that a stand-in plays (none yet); null when unknown. */
        fun step(@Suppress("UNUSED_PARAMETER") cmd: String, @Suppress("UNUSED_PARAMETER") arg: String): Unit? = null
    }
}
