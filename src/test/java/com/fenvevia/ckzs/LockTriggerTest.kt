/*
 * Tests lock and unlock sounds driven by core status polls, card triggers and their evaluator, the
 * light-based lock detector and the core's file operations. Sounds are observed as the sound_file
 * extra of the next service that the app asks Robolectric to start, and fade-outs as
 * OutsidePlayService.player going back to null after the main looper idles. setUp gives
 * CoreServiceProvider the app context, clears the cached status and resets the detector. tearDown
 * removes the context, the player and the status property. Trigger and lock state lives in
 * singletons, so tests that need fresh edges use new trigger ids or call init.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.media.MediaPlayer
import com.fenvevia.ckzs.TestSupport.app
import com.fenvevia.ckzs.TestSupport.waitFor
import com.fenvevia.ckzs.can.LockEventDetector
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Jobs 9, 10 and the core's file operations of 23, with the detector and evaluator rules. */
@RunWith(RobolectricTestRunner::class)
class LockTriggerTest {

    /**
     * The single shared handler; state it keeps from earlier calls carries over into later ones.
     */
    private val handler = CoreLockEventHandler.INSTANCE

    @Before
    fun setUp() {
        CoreServiceProvider.coreContext = app
        CoreServiceProvider.vehicleStatus = null
        LockEventDetector.init(app)
    }

    @After
    fun tearDown() {
        CoreServiceProvider.coreContext = null
        OutsidePlayService.player = null
        System.clearProperty("ckzs.vehicle.status")
    }

    /**
     * A minimal status with one door, the lock state and both lights off, in the shape that both
     * the handler and the core poll read.
     */
    private fun status(lock: Int, door: Int = 0) =
        """{"door":{"左前":$door},"lockCarState":$lock,"light":{"doubleFlash":0,"daytimeLight":0}}"""

    /**
     * Consumes one start request, so each call sees the next sound only once; the result is null
     * when nothing was started.
     */
    private fun nextSoundFile(): String? = shadowOf(app).nextStartedService?.getStringExtra("sound_file")

    @Test
    fun lockingThroughTheCorePollPlaysTheLockSoundAndDoorOpenFadesUnlock() {
        app.getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit()
            .putString("lock_sound_file", "effect_cat.ogg").putString("unlock_sound_file", "effect_dog.ogg").commit()
        // The status file starts unlocked so that the first poll sets the baseline; rewriting it
        // to locked below makes the 0 to 1 edge.
        val file = TestSupport.vehicleStatus(status(0))
        val core = Robolectric.buildService(CoreService::class.java).create()
        try {
            waitFor("status polled") { CoreServiceProvider.vehicleStatus }
            file.writeText(status(1))
            // The chosen lock sound is expected to be played from /sdcard/ckzs_sounds.
            assertEquals("/sdcard/ckzs_sounds/effect_cat.ogg", waitFor("lock sound") { nextSoundFile() })
        } finally {
            core.destroy()
        }
        // Set again so the handler calls below have a context after the core has been destroyed.
        CoreServiceProvider.coreContext = app

        // Going from the locked state just seen back to 0 is expected to play the unlock sound.
        handler.checkLockEvent(JSONObject(status(0)))
        // Waits on an empty task submitted to CoreService.executor before the started service is
        // read.
        CoreService.executor.submit {}.get()
        assertEquals("/sdcard/ckzs_sounds/effect_dog.ogg", nextSoundFile())
        OutsidePlayService.player = MediaPlayer()
        // A door opening while a player exists is expected to fade it out; 400 ms of looper time
        // lets the fade finish and clear the player.
        handler.checkLockEvent(JSONObject(status(0, door = 1)))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull(OutsidePlayService.player)
    }

    @Test
    fun cardTriggersAreNotEvaluatedBehindTheExpiredLicence() {
        app.getSharedPreferences("card_triggers", Context.MODE_PRIVATE).edit().putString(
            "triggers",
            """[{"id":"door","soundFile":"effect_he.ogg","conditions":[{"dataKey":"door_左前","operator":"==","threshold":"1"}]}]"""
        ).commit()
        // The door value goes from 0 to 1, which would satisfy the stored condition door_左前 == 1.
        handler.checkCardTriggers(JSONObject(status(0)))
        handler.checkCardTriggers(JSONObject(status(0, door = 1)))
        // Gives any asynchronous playback time to appear before the test checks that none started.
        Thread.sleep(300)

        assertEquals(LicenseManager.LicenseState.TRIAL_EXPIRED, LicenseManager.getLicenseState(app))
        assertFalse(handler.isPremiumAllowed())
        assertNull(shadowOf(app).nextStartedService)
        // The trigger is still loaded and logged; only its evaluation is withheld while the
        // licence is expired.
        assertTrue(File(app.filesDir, "core.log").readText().contains("loadCardTriggers count=1"))
    }

    @Test
    fun triggerFiresOnTheRisingEdgeWithTheCoreCallbacksAndStopsWhenItEnds() {
        // Both conditions must hold at once: speed above 30 and gear D.
        val trigger = CardTrigger("speed", listOf(TriggerCondition("speed", ">", "30"), TriggerCondition("gear", "==", "D")), "effect_hb.ogg")
        fun evaluate(data: Map<String, Any>) = TriggerEvaluator.evaluate(
            listOf(trigger), data,
            TriggerSoundAction.INSTANCE,
            TriggerLogAction.INSTANCE,
            TriggerFadeOutAction.INSTANCE
        )
        // The first call where both hold is a rising edge and fires; the second, with speed 60,
        // still holds and must not fire again.
        evaluate(mapOf("speed" to 50, "gear" to "D"))
        assertEquals("/sdcard/ckzs_sounds/effect_hb.ogg", waitFor("trigger sound") { nextSoundFile() })
        evaluate(mapOf("speed" to 60, "gear" to "D"))
        Thread.sleep(200)
        assertNull("no new sound while the conditions keep holding", nextSoundFile())

        OutsidePlayService.player = MediaPlayer()
        // Speed 10 ends the match, and the trigger's sound is faded out.
        evaluate(mapOf("speed" to 10, "gear" to "D"))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull("the trigger's sound is faded out", OutsidePlayService.player)
        assertTrue(File(app.filesDir, "core.log").readText().contains("trigger speed fired"))
    }

    @Test
    fun conditionOperatorsFlatteningAndLoading() {
        // Nested objects are flattened with an underscore, so light.turn becomes light_turn;
        // values keep their JSON types.
        val data = TriggerEvaluator.flattenVehicleData(JSONObject("""{"speed":"42.5","gear":"D","light":{"turn":1}}"""))
        assertEquals(mapOf("speed" to "42.5", "gear" to "D", "light_turn" to 1), data)
        fun fires(key: String, op: String, threshold: String): Boolean {
            var fired = false
            // A fresh id on each call keeps one check's edge state from suppressing the next
            // check.
            TriggerEvaluator.evaluate(listOf(CardTrigger("$key$op$threshold${System.nanoTime()}", listOf(TriggerCondition(key, op, threshold)), "x")), data, { fired = true }, {}, {})
            return fired
        }
        // Strings such as "42.5" and "42.50" compare as numbers, so == holds for them. "gear > A"
        // fails because D is not a number. A missing key fails even for !=, and the unknown
        // operator ~ never fires.
        assertEquals(
            listOf(true, true, false, true, true, false, true, true, false, false, false),
            listOf(
                fires("speed", ">", "42"), fires("speed", ">=", "42.5"), fires("speed", "<", "42.5"),
                fires("speed", "<=", "42.5"), fires("speed", "==", "42.50"), fires("speed", "!=", "42.5"),
                fires("gear", "==", "D"), fires("light_turn", "!=", "0"), fires("gear", ">", "A"),
                fires("missing", "!=", "1"), fires("gear", "~", "D")
            )
        )

        val prefs = app.getSharedPreferences("t", Context.MODE_PRIVATE)
        prefs.edit().putString(
            "triggers",
            """[{"id":"a","soundFile":"a.ogg","enabled":false,"conditions":[{"dataKey":"k","operator":"==","threshold":"1"}]},{"id":"bad"},"x"]"""
        ).commit()
        // Only the first stored entry survives, with its enabled flag kept; the entry without
        // conditions and the bare string are dropped.
        assertEquals(
            listOf(CardTrigger("a", listOf(TriggerCondition("k", "==", "1")), "a.ogg", enabled = false)),
            TriggerEvaluator.loadFromPrefs(prefs)
        )
        // Text that is not JSON gives an empty list rather than an error.
        prefs.edit().putString("triggers", "not json").commit()
        assertEquals(emptyList<CardTrigger>(), TriggerEvaluator.loadFromPrefs(prefs))
    }

    @Test
    fun detectorUsesLockStateEdgesAndFallsBackToLights() {
        val events = ArrayList<String>()
        LockEventDetector.setLockListener { events.add("lock") }
        LockEventDetector.setUnlockListener { events.add("unlock") }

        // Flash 0 to 1 with no lock state yet is a lock. The daytime light rising straight after
        // is inside the 3000 ms gap, so it is dropped.
        LockEventDetector.onFlashStateChanged(0, 0)
        LockEventDetector.onFlashStateChanged(0, 1)
        LockEventDetector.onDaytimeLightStateChanged(0)
        LockEventDetector.onDaytimeLightStateChanged(1)
        assertEquals("daytime light within 3 s of the flash is dropped", listOf("lock"), events)

        // init resets the gap timer, so the turn flash, used because doubleFlash is −1, can fire a
        // second lock at once.
        LockEventDetector.init(app)
        LockEventDetector.onFlashStateChanged(0, -1)
        LockEventDetector.onFlashStateChanged(1, -1)
        assertEquals("turn flash stands in for a missing double flash", listOf("lock", "lock"), events)

        events.clear()
        // Trace: 1 is the baseline, 1 repeated is ignored, 0 after 1 is unlock, 2 after 0 is
        // ignored, and 1 after 2 is lock.
        LockEventDetector.onLockStateChanged(1)
        LockEventDetector.onLockStateChanged(1)
        LockEventDetector.onLockStateChanged(0)
        LockEventDetector.onLockStateChanged(2)
        LockEventDetector.onLockStateChanged(1)
        // After init, a lock state of 0 is the baseline, and a known lock state turns the light
        // fallback off, so the later flash adds nothing.
        LockEventDetector.init(app)
        LockEventDetector.onLockStateChanged(0)
        LockEventDetector.onFlashStateChanged(0, 0)
        LockEventDetector.onFlashStateChanged(0, 1)
        assertEquals(listOf("unlock", "lock"), events)
    }

    @Test
    fun coreFileOperations() {
        val dir = Files.createTempDirectory("files").toFile()
        val src = File(dir, "a.ogg").apply { writeText("abc") }
        // A missing source fails, and a missing parent directory of the destination is created.
        assertFalse(handler.copyFileToSdcard("${dir.path}/none.ogg", "${dir.path}/b.ogg"))
        assertTrue(handler.copyFileToSdcard(src.path, "${dir.path}/sub/b.ogg"))
        assertEquals("abc", File(dir, "sub/b.ogg").readText())
        // The destination is rewritten with different bytes of the same length; the copy then
        // reports success but leaves those bytes, as the assertion below shows.
        File(dir, "sub/b.ogg").writeText("xyz")
        assertTrue(handler.copyFileToSdcard(src.path, "${dir.path}/sub/b.ogg"))
        assertEquals("same length counts as copied", "xyz", File(dir, "sub/b.ogg").readText())

        val apk = File(dir, "app.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("res/raw/effect_cat.ogg"))
            zip.write("meow".toByteArray())
            zip.closeEntry()
        }
        // The entry res/raw/effect_cat.ogg is written out; a name with no matching entry returns
        // false.
        assertTrue(handler.extractFromApk(apk.path, "effect_cat", "${dir.path}/raw/cat.ogg"))
        assertEquals("meow", File(dir, "raw/cat.ogg").readText())
        assertFalse(handler.extractFromApk(apk.path, "effect_none", "${dir.path}/raw/none.ogg"))

        File("/sdcard/ckzs_sounds/effect_whistle.ogg").delete()
        // The removed whistle file is rewritten at the size of its raw resource; without a core
        // context the same call fails.
        assertTrue(handler.ensureSoundFilesViaShell())
        val whistle = File("/sdcard/ckzs_sounds/effect_whistle.ogg")
        assertEquals(app.resources.openRawResource(R.raw.effect_whistle).readBytes().size.toLong(), whistle.length())
        CoreServiceProvider.coreContext = null
        assertFalse(handler.ensureSoundFilesViaShell())

        File("/sdcard/ckzs_sounds/lock_config.json").writeText("""{"lock_sound":"cfg_lock.ogg","gain":300}""")
        // A string value is returned as is, while the numeric gain reads as an empty string.
        assertEquals("cfg_lock.ogg", handler.readLockConfig("lock_sound"))
        assertEquals("", handler.readLockConfig("gain"))
        CoreServiceProvider.coreContext = app
        // With a context, the lock sound stored in preferences takes the place of the one in
        // lock_config.json.
        app.getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit().putString("lock_sound_file", "pref_lock.ogg").commit()
        assertEquals("pref_lock.ogg", handler.readLockConfig("lock_sound"))
        assertEquals(300, DirectLockSoundPlayer.readConfigPublic().getInt("gain"))
    }
}
