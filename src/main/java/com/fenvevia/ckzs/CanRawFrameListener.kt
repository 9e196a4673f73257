/*
 * Encodes a raw CAN frame as a "canRawFrame" JSON event and appends it to
 * CoreServiceProvider.canEventBuffer, dropping the oldest entry once 500 are held. Unlike the
 * callback objects, it notifies no subscribers.
 */
package com.fenvevia.ckzs

import org.json.JSONArray
import org.json.JSONObject

/**
 * 原始 CAN 帧监听 — 编码为 JSON 后存入 CoreServiceProvider 环形缓冲区。
 */
class CanRawFrameListener {
    fun onCanFrame(area: Int, cmd: Int, data: ByteArray?) {
        try {
            val frame = JSONObject()
            frame.put("event", "canRawFrame")
            frame.put("area", area)
            frame.put("cmd", cmd)
            // Null and empty data are handled alike: dataLen is 0 and the "data" key is left out,
            // so readers must allow for it to be absent.
            if (data != null && data.isNotEmpty()) {
                frame.put("dataLen", data.size)
                val hexAry = JSONArray()
                for (b in data) {
                    // For example, the bytes 0x0A and 0xF0 become ["0A","F0"].
                    hexAry.put("%02X".format(b.toInt() and 0xFF))
                }
                frame.put("data", hexAry)
            } else {
                frame.put("dataLen", 0)
            }
            frame.put("ts", System.currentTimeMillis())
            // 存入环形缓冲区
            if (CoreServiceProvider.canEventBuffer.size >= 500) {
                CoreServiceProvider.canEventBuffer.poll()
            }
            CoreServiceProvider.canEventBuffer.offer(frame)
        } catch (_: Exception) {}
    }
}
