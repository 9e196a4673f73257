/*
 * Reacts to screen-on, boot-completed and power-connected broadcasts by starting two foreground
 * services, then possibly the desktop card service, then correcting the stream volume, and finally
 * scheduling ADB setup 5 seconds later on the main looper. Switches saved in the "ckzs"
 * SharedPreferences decide whether the card service starts. A separate ACTION_QUERY broadcast
 * passes its "command" extra to CoreCommandHandler and only logs the result.
 */
package com.fenvevia.ckzs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * 开机自启广播接收器。
 */
class BootReceiver : BroadcastReceiver() {

    /**
     * A broadcast without a "command" extra is ignored, and the result is only logged, so nothing
     * is returned to the sender.
     */
    private fun handleQuery(context: Context, intent: Intent) {
        val command = intent.getStringExtra("command") ?: return

        val response = JSONObject()
        val result = CoreCommandHandler.handleCommand(command, response)
        L.i("QueryReceiver", "cmd=$command result=$result")
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action falls through the when and does nothing.
        when (intent.action) {
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_POWER_CONNECTED -> {
                onSystemReady(context)
            }
            ACTION_QUERY -> {
                handleQuery(context, intent)
            }
        }
    }

    private fun onSystemReady(context: Context) {
        // 1. 启动 RadarWebSocketService（前台）
        val wsIntent = Intent(context, RadarWebSocketService::class.java)
        // Android requires a service started this way to call startForeground soon after it
        // starts.
        context.startForegroundService(wsIntent)

        // 2. 启动 KeepAliveService（前台）
        val keepAliveIntent = Intent(context, KeepAliveService::class.java)
        context.startForegroundService(keepAliveIntent)

        // 3. 桌面卡片 / 歌词悬浮窗（按用户开关状态恢复）
        val sp = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val desktopEnabled = sp.getBoolean("desktop_card_enabled", false)
        // The lyric switch defaults to on and the card switch to off, so with no saved switches
        // the card service still starts.
        val lyricEnabled = sp.getBoolean("lyric_enabled", true)
        if (desktopEnabled || lyricEnabled) {
            // A failure here is swallowed so that the volume fix and the ADB step still run.
            try { DesktopCardService.startSelf(context) } catch (_: Exception) {}
        }

        // 4. 开机后校正导航流音量
        fixNaviVolume(context)

        // 5. 5 秒后初始化 ADB 连接
        Handler(Looper.getMainLooper()).postDelayed({
            // This runs on the main thread 5 s after onSystemReady, using the captured context,
            // and any failure is dropped.
            try {
                val adb = AdbHelper.getInstance()
                adb.init(context, AdbReadyCallback(context))
            } catch (_: Exception) {}
        }, 5_000)
    }

    /**
     * 开机后校正当前通道的音量：当前为 0 或最大值时重新设置。
     */
    private fun fixNaviVolume(context: Context) {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val streamType = CarProfile.streamType
            val max = am.getStreamMaxVolume(streamType)
            val cur = am.getStreamVolume(streamType)
            // 当前为 0 或最大值时校正
            if (max > 0 && (cur == 0 || cur == max)) {
                // If max is below 3, the value is capped at max, so max 2 gives 2.
                val naviVol = 3.coerceAtMost(max)
                // Flags 0 means no volume UI is shown.
                am.setStreamVolume(streamType, naviVol, 0)
                L.i(TAG, "fixNaviVolume: stream=$streamType cur=$cur max=$max -> set=$naviVol")
            }
        } catch (e: Exception) {
            L.e(TAG, "fixNaviVolume fail: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "BootReceiver"
        /**
         * onReceive matches the intent action against this string, and it is public so senders can
         * use the same constant.
         */
        const val ACTION_QUERY = "com.fenvevia.ckzs.ACTION_QUERY"
    }
}
