package com.fenvevia.ckzs

import q1.a_2
import q1.c_2

/**
 * CAN 帧回调 — 编码为 JSON，通知订阅者并存入环形缓冲区。
 *
 * @param area CAN 区域
 * @param cmd CAN 区域下的命令标识
 * @param data CAN 帧数据
 */
internal object CanFrameCallback : Function3<Int, Int, ByteArray, Unit> {
    override fun invoke(area: Int, cmd: Int, data: ByteArray) {
        try {
            val frame = c_2()
            frame.R("event", "canFrame")
            frame.P("area", area)
            frame.P("cmd", cmd)
            frame.P("dataLen", data.size)
            // 十六进制编码
            val hexAry = a_2()
            for (b in data) {
                hexAry.n("%02X".format(b.toInt() and 0xFF))
            }
            frame.R("data", hexAry)
            frame.Q("ts", System.currentTimeMillis())
            CoreServiceProvider.notifySubscribers(frame)
            // 同时存入环形缓冲区
            if (CoreServiceProvider.canEventBuffer.size >= 500) {
                CoreServiceProvider.canEventBuffer.poll()
            }
            CoreServiceProvider.canEventBuffer.offer(frame)
        } catch (_: Exception) {}
    }
}
