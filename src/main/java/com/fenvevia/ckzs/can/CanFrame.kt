package com.fenvevia.ckzs.can

/**
 * 一帧 CAN 数据。
 */
data class CanFrame(val canId: Int, val dlc: Int, val data: ByteArray)
