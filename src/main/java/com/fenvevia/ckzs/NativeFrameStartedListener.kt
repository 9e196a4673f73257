package com.fenvevia.ckzs

import com.fenvevia.ckzs.can.CanFrame
import q1.a_2
import q1.c_2

/**
 * Native 帧回调 — 将 CAN 帧编码为 JSON，通知订阅者并存入环形缓冲区。
 */
internal object NativeFrameStartedListener : Function1<CanFrame, Unit> {
    override fun invoke(frame: CanFrame) {
        try {
            val jsonFrame = c_2()
            jsonFrame.R("event", "canNativeFrame")
            jsonFrame.R("canId", "0x" + frame.canId.toString(16))
            jsonFrame.P("dlc", frame.dlc)
            val hexAry = a_2()
            for (b in frame.data) {
                hexAry.n("%02X".format(b.toInt() and 0xFF))
            }
            jsonFrame.R("data", hexAry)
            jsonFrame.Q("ts", System.currentTimeMillis())
            CoreServiceProvider.notifySubscribers(jsonFrame)
            // 存入环形缓冲区
            if (CoreServiceProvider.canEventBuffer.size >= 500) {
                CoreServiceProvider.canEventBuffer.poll()
            }
            CoreServiceProvider.canEventBuffer.offer(jsonFrame)
        } catch (_: Exception) {}
    }
}
