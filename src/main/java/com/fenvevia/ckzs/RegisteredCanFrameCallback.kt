/*
 * Builds the same "canFrame" event as CanFrameCallback from a frame received by a registered
 * listener. Area, cmd, the byte count, the bytes as uppercase two-digit hex and a millisecond
 * timestamp go into one JSON object. That object goes to CoreServiceProvider subscribers and then
 * into the shared canEventBuffer, which is capped at 500. Errors are swallowed.
 */
package com.fenvevia.ckzs

import org.json.JSONArray
import org.json.JSONObject

/**
 * CAN 帧回调 — 注册监听收到的数据，编码为 JSON，通知订阅者并存入环形缓冲区。
 *
 * @param area CAN 区域
 * @param cmd CAN 区域下的命令标识
 * @param data CAN 帧数据
 */
internal object RegisteredCanFrameCallback : Function3<Int, Int, ByteArray, Unit> {
    override fun invoke(area: Int, cmd: Int, data: ByteArray) {
        try {
            val frame = JSONObject()
            frame.put("event", "canFrame")
            frame.put("area", area)
            frame.put("cmd", cmd)
            frame.put("dataLen", data.size)
            // 十六进制编码
            val hexAry = JSONArray()
            for (b in data) {
                // Masking keeps each value in 0..255, so byte -16 becomes "F0".
                hexAry.put("%02X".format(b.toInt() and 0xFF))
            }
            frame.put("data", hexAry)
            frame.put("ts", System.currentTimeMillis())
            CoreServiceProvider.notifySubscribers(frame)
            // 同时存入环形缓冲区
            if (CoreServiceProvider.canEventBuffer.size >= 500) {
                CoreServiceProvider.canEventBuffer.poll()
            }
            CoreServiceProvider.canEventBuffer.offer(frame)
        } catch (_: Exception) {}
    }
}
