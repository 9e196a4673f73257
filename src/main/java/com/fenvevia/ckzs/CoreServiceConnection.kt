package com.fenvevia.ckzs

import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Socket

/**
 * CoreService TCP 通信层。
 *
 * 单次请求-响应模式，每条命令独立开关 Socket：
 *   1. 向 127.0.0.1:{NativeShield.getPort()} 创建 Socket
 *   2. 写入 JSON + "\n"
 *   3. 读取响应行
 *   4. 关闭 Socket
 *
 * 连接异常返回 null。
 */
object CoreServiceConnection {

    private const val TAG = "CoreConn"
    private const val DEFAULT_TIMEOUT = 3000

    // ==================== 核心通信 ====================

    /**
     * 发送命令：构建 JSON 请求 → TCP 发送 → 解析响应。
     * @return 响应 JSON，失败返回 null
     */
    fun sendCommand(command: String, timeout: Int = DEFAULT_TIMEOUT): JSONObject? {
        val req = JSONObject().apply { put("command", command) }
        return sendJson(req, timeout)
    }

    /**
     * 发送完整 JSON 请求。
     */
    fun sendJson(json: JSONObject, timeout: Int = DEFAULT_TIMEOUT): JSONObject? {
        val response = sendRaw(json.toString(), timeout) ?: return null
        return try {
            JSONObject(response)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 发送原始 JSON 字符串，返回响应字符串 — 底层通信方法。
     */
    fun sendRaw(json: String, timeout: Int = DEFAULT_TIMEOUT): String? {
        var socket: Socket? = null
        return try {
            socket = Socket("127.0.0.1", NativeShield.getPort())
            socket.soTimeout = timeout
            val out = socket.getOutputStream()
            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            out.write((json + "\n").toByteArray(Charsets.UTF_8))
            out.flush()
            // 读单行 JSON 响应
            reader.readLine()
        } catch (e: Exception) {
            L.w(TAG, "sendRaw FAIL: ${e.message}")
            null
        } finally {
            try { socket?.close() } catch (_: Exception) {}
        }
    }
}
