/*
 * Passes a named command to the core service through CoreServiceConnection and returns its JSON
 * reply, or null.
 */
package com.fenvevia.ckzs.vehicle

import com.fenvevia.ckzs.CoreServiceConnection
import org.json.JSONObject

/**
 * 车身数据客户端：经 CoreServiceConnection 向 CoreService 发命令。
 */
class BYDCoreServiceClient {

    fun sendCommand(command: String): JSONObject? = CoreServiceConnection.sendCommand(command)

    fun getVehicleStatusBar(): JSONObject? = sendCommand("getVehicleStatusBar")
}
