/*
 * Reads eight radar values through the core service client. It tries a direct getRadarData command
 * first, then the radar array of the vehicle status bar, and returns the last good reading when
 * both fail. A full status merges that array with every other field of a fresh status-bar response
 * and adds success, timestamp and source.
 */
package com.fenvevia.ckzs

import com.fenvevia.ckzs.vehicle.BYDCoreServiceClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Core服务真实车身数据获取工具
 */
object RealRadarProvider {
    
    private var lastUpdateTime = 0L
    /**
     * Callers get these eight zeros until some read succeeds.
     */
    private var lastRadarData = IntArray(8) { 0 }
    
    /**
     * 获取雷达数据（8 路），获取失败时返回上一次数据
     */
    @Synchronized
    fun getRadarData(): IntArray {
        // Synchronized, so callers run one at a time, each with a new client. An answer counts
        // only with success true, a data object and exactly eight ints. Any throw, such as a
        // missing data object in the first answer, also skips the second attempt and returns the
        // cache.
        try {
            val client = BYDCoreServiceClient()
            
            // 1. 优先尝试快速调用 getRadarData
            val response = client.sendCommand("getRadarData")
            if (response != null && response.optBoolean("success", false)) {
                val data = response.getJSONObject("data")
                if (data.has("values")) {
                    val values = data.getJSONArray("values")
                    if (values.length() == 8) {
                        val radar = IntArray(8) { values.getInt(it) }
                        lastRadarData = radar
                        lastUpdateTime = System.currentTimeMillis()
                        return radar
                    }
                }
            }
            
            // 2. 尝试从完整状态数据获取雷达
            val statusData = client.getVehicleStatusBar()
            if (statusData != null && statusData.optBoolean("success", false)) {
                val data = statusData.getJSONObject("data")
                if (data.has("radar")) {
                    val values = data.getJSONArray("radar")
                    if (values.length() == 8) {
                        val radar = IntArray(8) { values.getInt(it) }
                        lastRadarData = radar
                        lastUpdateTime = System.currentTimeMillis()
                        return radar
                    }
                }
            }
        } catch (_: Exception) {
        }
        // 返回上一次数据，初始值全 0
        return lastRadarData
    }

    /**
     * 获取完整车身数据
     */
    fun getFullVehicleStatus(): JSONObject {
        val status = JSONObject()
        try {
            // 1. 添加雷达数据
            val radar = getRadarData()
            status.put("radar", JSONArray(radar))
            
            // 2. 从Core服务获取完整状态
            val client = BYDCoreServiceClient()
            val statusData = client.getVehicleStatusBar()
            
            if (statusData != null && statusData.optBoolean("success", false)) {
                val dataObj = statusData.getJSONObject("data")
                val keys = dataObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key != "radar") status.put(key, dataObj.get(key))
                }
            }
            status.put("success", true)
            status.put("timestamp", System.currentTimeMillis())
            status.put("source", "CORE_SERVICE")
        } catch (e: Exception) {
            status.put("success", false)
            status.put("error", e.message)
        }
        return status
    }
}
