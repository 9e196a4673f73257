package com.fenvevia.ckzs

import com.fenvevia.ckzs.vehicle.BYDCoreServiceClient
import q1.a_2 as JsonArray
import q1.c_2 as JsonObject

/**
 * Core服务真实车身数据获取工具
 */
object RealRadarProvider {
    
    private var lastUpdateTime = 0L
    /**
     * Starts as eight zeros, so callers get zeros until the first successful read.
     */
    private var lastRadarData = IntArray(8) { 0 }
    
    /**
     * 获取雷达数据（8 路），获取失败时返回上一次数据
     */
    @Synchronized
    fun getRadarData(): IntArray {
        // The method is synchronized, so concurrent callers run one at a time and share one cache.
        try {
            val client = BYDCoreServiceClient()
            
            // 1. 优先尝试快速调用 getRadarData
            val response = client.sendCommand("getRadarData")
            if (response != null && response.y("success", false)) {
                val data = response.j("data")
                if (data.m("values")) {
                    val values = data.i("values")
                    // Only exactly 8 values are accepted. Any other count falls through to the
                    // status-bar source.
                    if (values.h() == 8) {
                        val radar = IntArray(8) { values.d(it) }
                        // Both sources write the cache, and the last successful read is what a
                        // failure returns.
                        lastRadarData = radar
                        lastUpdateTime = System.currentTimeMillis()
                        return radar
                    }
                }
            }
            
            // 2. 尝试从完整状态数据获取雷达
            val statusData = client.getVehicleStatusBar()
            if (statusData != null && statusData.y("success", false)) {
                val data = statusData.j("data")
                if (data.m("radar")) {
                    val values = data.i("radar")
                    if (values.h() == 8) {
                        val radar = IntArray(8) { values.d(it) }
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
    fun getFullVehicleStatus(): JsonObject {
        // Always returns an object. Failures appear as success=false plus an error message.
        val status = JsonObject()
        try {
            // 1. 添加雷达数据
            val radar = getRadarData()
            // May hold cached values when every radar read failed.
            status.R("radar", JsonArray(radar))
            
            // 2. 从Core服务获取完整状态
            val client = BYDCoreServiceClient()
            val statusData = client.getVehicleStatusBar()
            
            if (statusData != null && statusData.y("success", false)) {
                val dataObj = statusData.j("data")
                val keys = dataObj.s()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A radar key in the status data is skipped, so the value from getRadarData
                    // stays.
                    if (key != "radar") status.R(key, dataObj.c(key))
                }
            }
            // Written after the copy, so these replace any keys with the same names from the
            // status data.
            status.T("success", true)
            status.Q("timestamp", System.currentTimeMillis())
            status.R("source", "CORE_SERVICE")
        } catch (e: Exception) {
            status.T("success", false)
            status.R("error", e.message)
        }
        return status
    }
}
