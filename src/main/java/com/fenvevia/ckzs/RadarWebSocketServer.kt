package com.fenvevia.ckzs

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * 雷达 WebSocket 服务器：有客户端连接时每 500ms 推送完整车身数据。
 */
class RadarWebSocketServer : WebSocketServer(InetSocketAddress("127.0.0.1", PORT)) {

    init {
        // Lets a new server bind the port again right after the previous one closes.
        isReuseAddr = true
    }

    override fun onStart() {
        instance = this
        thread(isDaemon = true, name = "RadarPush") {
            while (instance === this) {
                try {
                    if (connections.isNotEmpty()) broadcast(RealRadarProvider.getFullVehicleStatus().toString())
                    Thread.sleep(500)
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    L.w(TAG, "push fail: ${e.message}")
                }
            }
        }
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        L.i(TAG, "open: ${conn.remoteSocketAddress}")
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        L.i(TAG, "close: ${conn.remoteSocketAddress} code=$code")
    }

    override fun onMessage(conn: WebSocket, message: String) {}

    override fun onError(conn: WebSocket?, ex: Exception) {
        L.e(TAG, "error: ${ex.message}")
    }

    /** Ends the push loop and closes the server. */
    fun shutdown() {
        if (instance === this) instance = null
        try { stop(1000) } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "RadarWS"
        const val PORT = 18765

        @Volatile
        var instance: RadarWebSocketServer? = null
            private set

        fun isRunning(): Boolean = instance != null
    }
}
