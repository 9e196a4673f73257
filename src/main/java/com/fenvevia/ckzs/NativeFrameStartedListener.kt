/*
 * Converts a CanFrame into a "canNativeFrame" JSON event holding the id as "0x" plus lowercase
 * hex, the dlc, and the data as uppercase hex bytes. It sends the event to CoreServiceProvider
 * subscribers and then stores it in canEventBuffer, capped at 500 by polling the oldest.
 * Exceptions are dropped silently.
 */
package com.fenvevia.ckzs

import com.fenvevia.ckzs.can.CanFrame
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native 帧回调 — 将 CAN 帧编码为 JSON，通知订阅者并存入环形缓冲区。
 */
internal object NativeFrameStartedListener : Function1<CanFrame, Unit> {
    override fun invoke(frame: CanFrame) {
        try {
            val jsonFrame = JSONObject()
            jsonFrame.put("event", "canNativeFrame")
            // toString(16) gives lowercase digits with no padding, so 416 becomes "0x1a0".
            jsonFrame.put("canId", "0x" + frame.canId.toString(16))
            // The dlc is copied as given and is not checked against the data length.
            jsonFrame.put("dlc", frame.dlc)
            val hexAry = JSONArray()
            for (b in frame.data) {
                hexAry.put("%02X".format(b.toInt() and 0xFF))
            }
            jsonFrame.put("data", hexAry)
            jsonFrame.put("ts", System.currentTimeMillis())
            CoreServiceProvider.notifySubscribers(jsonFrame)
            // 存入环形缓冲区
            if (CoreServiceProvider.canEventBuffer.size >= 500) {
                CoreServiceProvider.canEventBuffer.poll()
            }
            CoreServiceProvider.canEventBuffer.offer(jsonFrame)
        } catch (_: Exception) {}
    }
}
