package com.fenvevia.ckzs

import q1.a_2
import q1.c_2

/**
 * 原始 CAN 帧监听 — 编码为 JSON 后存入 CoreServiceProvider 环形缓冲区。
 */
class CanRawFrameListener {
    fun onCanFrame(area: Int, cmd: Int, data: ByteArray?) {
        try {
            val frame = c_2()
            frame.R("event", "canRawFrame")
            frame.P("area", area)
            frame.P("cmd", cmd)
            if (data != null && data.isNotEmpty()) {
                frame.P("dataLen", data.size)
                val hexAry = a_2()
                for (b in data) {
                    hexAry.n("%02X".format(b.toInt() and 0xFF))
                }
                frame.R("data", hexAry)
            } else {
                frame.P("dataLen", 0)
            }
            frame.Q("ts", System.currentTimeMillis())
            // 存入环形缓冲区
            if (CoreServiceProvider.canEventBuffer.size >= 500) {
                CoreServiceProvider.canEventBuffer.poll()
            }
            CoreServiceProvider.canEventBuffer.offer(frame)
        } catch (_: Exception) {}
    }
}
