// Stand-in for the car's body-status service, which only the head unit has. read() parses the
// JSON file named by system property `ckzs.vehicle.status`, e.g.
// {"radar":[8 ints],"door":{"左前":0},"lockCarState":1,"light":{"doubleFlash":0,"daytimeLight":0}}
package com.fenvevia.ckzs.vehicle

import org.json.JSONObject
import java.io.File

object VehicleStatusDevice {

    /** The current body status, or null when the setting is unset or the file is missing or bad. */
    fun read(): JSONObject? {
        val path = System.getProperty("ckzs.vehicle.status") ?: return null
        return try {
            JSONObject(File(path).readText())
        } catch (_: Exception) {
            null
        }
    }
}
