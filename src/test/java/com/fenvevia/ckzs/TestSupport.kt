package com.fenvevia.ckzs

import android.app.Application
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Shared helpers: the application, a vehicle-status file for the stand-in, and waiting. */
object TestSupport {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Points the VehicleStatusDevice stand-in at a file holding [json]. */
    fun vehicleStatus(json: String): File {
        val file = File.createTempFile("vehicle", ".json")
        file.deleteOnExit()
        file.writeText(json)
        System.setProperty("ckzs.vehicle.status", file.path)
        return file
    }

    /** Polls [probe] until it answers non-null (or true). */
    fun <T : Any> waitFor(what: String, timeoutMs: Long = 8000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val value = try { probe() } catch (_: Exception) { null }
            if (value != null && value != false) return value
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
        throw AssertionError()
    }

    const val STATUS =
        """{"radar":[1,2,3,4,5,6,7,8],"door":{"左前":0},"lockCarState":0,"light":{"doubleFlash":0,"daytimeLight":0}}"""
}
