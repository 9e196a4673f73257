package com.fenvevia.ckzs

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * CoreService 进程内共享状态：上下文、CAN 事件缓冲、最新车身数据、订阅推送与文件日志。
 */
object CoreServiceProvider {

    private const val TAG = "CoreProvider"

    /** Set by CoreService while it runs. */
    @Volatile
    var coreContext: Context? = null

    val canEventBuffer = ConcurrentLinkedQueue<JSONObject>()

    /** The latest body status read by the core's poll. */
    @Volatile
    var vehicleStatus: JSONObject? = null

    /** Sends the event to every client of the running radar WebSocket server. */
    fun notifySubscribers(event: JSONObject) {
        RadarWebSocketServer.instance?.broadcast(event.toString())
    }

    /** Logs, and appends a timestamped line to core.log in the core context's files. */
    fun fileLog(msg: String) {
        L.i(TAG, msg)
        val ctx = coreContext ?: return
        try {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            File(ctx.filesDir, "core.log").appendText("$time $msg\n")
        } catch (_: Exception) {}
    }
}
