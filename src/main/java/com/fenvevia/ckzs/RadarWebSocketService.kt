/*
 * A foreground service that owns at most one RadarWebSocketServer. It starts the server on a start
 * command only when none is running, and shuts it down in onDestroy. startForeground is called on
 * every start command, before the server check.
 */
package com.fenvevia.ckzs

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * 前台服务：承载雷达 WebSocket 服务器。
 */
class RadarWebSocketService : Service() {

    private var server: RadarWebSocketServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(
            2,
            NotificationHelper.buildForeground(this, "radar_ws", "Radar", "Radar WebSocket", android.R.drawable.stat_notify_sync)
        )
        if (server == null && !RadarWebSocketServer.isRunning()) {
            server = RadarWebSocketServer().also { it.start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        server?.shutdown()
        server = null
        super.onDestroy()
    }
}
