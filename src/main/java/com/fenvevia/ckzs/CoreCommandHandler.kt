/*
 * Dispatches a named command from CoreService's socket to vehicle-data lookups or file operations,
 * and records the outcome in the response object. Every path ends with success set to the returned
 * Boolean. Every failure carries an error: from the branch itself, from a thrown exception (its
 * message or class name), or the generic "<command> failed".
 */
package com.fenvevia.ckzs

import org.json.JSONObject
import java.io.File

/**
 * CoreService 命令处理：结果写入 response（success，以及 data 或 error）。
 */
object CoreCommandHandler {

    fun handleCommand(command: String, response: JSONObject, req: JSONObject = JSONObject()): Boolean {
        val ok = try {
            when (command) {
                "getVehicleStatusBar" -> putData(response, CoreServiceProvider.vehicleStatus)
                "getRadarData" -> putData(response, CoreServiceProvider.vehicleStatus?.optJSONArray("radar")?.let { JSONObject().put("values", it) })
                "mkdir" -> File(req.getString("path")).let { it.isDirectory || it.mkdirs() }
                "copyToSdcard" -> CoreLockEventHandler.INSTANCE.copyFileToSdcard(req.getString("src"), req.getString("dst"))
                "extractFromApk" -> CoreLockEventHandler.INSTANCE.extractFromApk(req.getString("apk"), req.getString("raw"), req.getString("dst"))
                else -> false.also { response.put("error", "unknown command: $command") }
            }
        } catch (e: Exception) {
            response.put("error", e.message ?: e.javaClass.simpleName)
            false
        }
        if (!ok && !response.has("error")) response.put("error", "$command failed")
        response.put("success", ok)
        return ok
    }

    private fun putData(response: JSONObject, data: JSONObject?): Boolean {
        if (data == null) {
            response.put("error", "no vehicle data")
            return false
        }
        response.put("data", data)
        return true
    }
}
