// Stand-in for the app's native shield library, which is not to be had here. That library hides
// its values, and none is guessed: the audio values answer -1 ("not provided", which every caller
// handles), the core port comes from a setting or is a free loopback port, and licence codes are
// never generated, so every registration is refused.
package com.fenvevia.ckzs

import java.net.InetAddress
import java.net.ServerSocket

object NativeShield {

    /** One free loopback port, picked once per process when `ckzs.core.port` is not set. */
    private val freePort: Int by lazy {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    }

    fun getStreamType(): Int = -1

    fun getAudioFlags(): Int = -1

    fun getContentType(): Int = -1

    fun getUsage(): Int = -1

    /** The core command server's port: system property `ckzs.core.port`, else a free port. */
    fun getPort(): Int = System.getProperty("ckzs.core.port")?.toIntOrNull() ?: freePort

    /** Always refuses: this build cannot make licence codes. */
    fun generateLicense(vin: String): String =
        throw UnsupportedOperationException("licence generation is not available for $vin")

    fun machineCode(vin: String): String = ""
}
