/*
 * Tests the core command server end to end over TCP, and the radar provider that reads through it.
 * Before each test, a vehicle status is set through TestSupport and CoreService is created. The
 * setup then waits until a getVehicleStatusBar request succeeds, so each test starts with a server
 * that answers. After each test, the service is destroyed and the status property and cached
 * status are cleared. The tests that destroy the core part-way create it again at the end, so that
 * the teardown's destroy still has a live service.
 */
package com.fenvevia.ckzs

import com.fenvevia.ckzs.TestSupport.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Jobs 5 and 6: the core command server over TCP, and radar data read through it. */
@RunWith(RobolectricTestRunner::class)
class CoreServerTest {

    /**
     * Replaced whenever a test destroys the core, because stopCore destroys whatever this holds.
     */
    private lateinit var core: ServiceController<CoreService>

    @Before
    fun startCore() {
        TestSupport.vehicleStatus(TestSupport.STATUS)
        core = Robolectric.buildService(CoreService::class.java).create()
        waitFor("core answering") { CoreServiceConnection.sendCommand("getVehicleStatusBar")?.optBoolean("success") }
    }

    @After
    fun stopCore() {
        core.destroy()
        System.clearProperty("ckzs.vehicle.status")
        CoreServiceProvider.vehicleStatus = null
    }

    /**
     * Builds one JSON request with string fields from the given pairs and sends it as is.
     */
    private fun request(vararg pairs: Pair<String, String>): JSONObject? =
        CoreServiceConnection.sendJson(JSONObject().apply { pairs.forEach { put(it.first, it.second) } })

    @Test
    fun commandServerAnswersEachCommand() {
        val status = CoreServiceConnection.sendCommand("getVehicleStatusBar")!!
        assertEquals(0, status.getJSONObject("data").getJSONObject("door").getInt("左前"))
        // The radar values come straight from the status that TestSupport set.
        assertEquals("[1,2,3,4,5,6,7,8]", CoreServiceConnection.sendCommand("getRadarData")!!.getJSONObject("data").getJSONArray("values").toString())

        val dir = Files.createTempDirectory("core").toFile()
        // mkdir is expected to create the missing parent "a" along with "b".
        assertTrue(request("command" to "mkdir", "path" to "${dir.path}/a/b")!!.getBoolean("success"))
        assertTrue(File(dir, "a/b").isDirectory)

        val src = File(dir, "src.ogg").apply { writeText("sound") }
        // The copy also creates the missing "out" directory.
        assertTrue(request("command" to "copyToSdcard", "src" to src.path, "dst" to "${dir.path}/out/copy.ogg")!!.getBoolean("success"))
        assertEquals("sound", File(dir, "out/copy.ogg").readText())

        val apk = File(dir, "app.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("res/raw/effect_dog.ogg"))
            zip.write("woof".toByteArray())
            zip.closeEntry()
        }
        // extractFromApk looks up the entry res/raw/<raw>.ogg inside the zip and writes its bytes
        // to dst.
        assertTrue(request("command" to "extractFromApk", "apk" to apk.path, "raw" to "effect_dog", "dst" to "${dir.path}/x/dog.ogg")!!.getBoolean("success"))
        assertEquals("woof", File(dir, "x/dog.ogg").readText())

        // An unknown command gets success false and an error that names it.
        val unknown = CoreServiceConnection.sendCommand("reboot")!!
        assertFalse(unknown.getBoolean("success"))
        assertEquals("unknown command: reboot", unknown.getString("error"))
        // A missing source file gives success false.
        val missingSource = request("command" to "copyToSdcard", "src" to "${dir.path}/none", "dst" to "${dir.path}/none2")!!
        assertFalse(missingSource.getBoolean("success"))

        // Once the service is destroyed, no server answers, so sendCommand returns null; the core
        // is then rebuilt for stopCore.
        core.destroy()
        assertNull(CoreServiceConnection.sendCommand("getVehicleStatusBar"))
        core = Robolectric.buildService(CoreService::class.java).create()
    }

    @Test
    fun radarDataComesFromTheCoreAndLastValuesAreKeptOnFailure() {
        // The eight radar values and the status fields come from the core, and the source is
        // reported as CORE_SERVICE.
        assertArrayEquals(intArrayOf(1, 2, 3, 4, 5, 6, 7, 8), RealRadarProvider.getRadarData())
        val full = RealRadarProvider.getFullVehicleStatus()
        assertTrue(full.getBoolean("success"))
        assertEquals("CORE_SERVICE", full.getString("source"))
        assertEquals(0, full.getInt("lockCarState"))
        assertEquals("[1,2,3,4,5,6,7,8]", full.getJSONArray("radar").toString())

        // Three radar values replace the status; waitFor returns once the core has polled it and
        // lockCarState reads 1.
        TestSupport.vehicleStatus("""{"radar":[9,9,9],"lockCarState":1}""")
        waitFor("new status polled") { CoreServiceProvider.vehicleStatus?.optInt("lockCarState") == 1 }
        // Only exactly eight values are accepted: the last good ones stay.
        assertArrayEquals(intArrayOf(1, 2, 3, 4, 5, 6, 7, 8), RealRadarProvider.getRadarData())
        // Stopping the core still leaves the last good eight values in place.
        core.destroy()
        assertArrayEquals(intArrayOf(1, 2, 3, 4, 5, 6, 7, 8), RealRadarProvider.getRadarData())
        core = Robolectric.buildService(CoreService::class.java).create()
    }
}
