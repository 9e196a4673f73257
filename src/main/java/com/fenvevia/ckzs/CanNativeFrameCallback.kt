package com.fenvevia.ckzs

import q1.a_2
import q1.c_2

/**
 * CAN Native 帧回调 — 编码为 JSON 后存入环形缓冲区。
 *
 * @param area CAN 区域
 * @param cmd CAN 区域下的命令标识
 * @param data CAN 帧数据
 */
internal object CanNativeFrameCallback : Function3<Int, Int, ByteArray, Unit> {
    override fun invoke(area: Int, cmd: Int, data: ByteArray) {
        try {
            val frame = c_2()
            frame.R("event", "canNativeFrame")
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
            // 存入环形缓冲区
            if (CoreServiceProvider.canEventBuffer.size >= 500) {
                CoreServiceProvider.canEventBuffer.poll()
            }
            CoreServiceProvider.canEventBuffer.offer(frame)
        } catch (_: Exception) {}
    }
}
