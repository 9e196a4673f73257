/*
 * Robolectric tests for car version detection and channel labels, the ADB helper and its ready
 * callback, the licence rules, and installing sound files from raw resources. Each test drives the
 * real objects against files it writes itself, such as the getprop.txt property file under
 * /data/local/tmp. It then checks shared preferences and written files. CarProfile, LicenseManager
 * and CoreServiceProvider keep state between calls, so each test sets its inputs first, and
 * tearDown clears the core context.
 */
package com.fenvevia.ckzs

import android.content.Context
import com.fenvevia.ckzs.TestSupport.app
import com.fenvevia.ckzs.TestSupport.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Jobs 20-22 and the installer of 23: licence, car profile, ADB, sound files. */
@RunWith(RobolectricTestRunner::class)
class AdbProfileLicenseTest {

    /**
     * This is the same "ckzs" preferences file that LicenseManager.init is handed, so the test can
     * check what it stores there.
     */
    private val prefs get() = app.getSharedPreferences("ckzs", Context.MODE_PRIVATE)

    @After
    fun tearDown() {
        // Clears the shared core context so that a later test does not inherit one.
        CoreServiceProvider.coreContext = null
    }

    /**
     * Writes the single property line from which the version is read. The directory is created
     * first because the host may not have it.
     */
    private fun setVersion(version: String) {
        File("/data/local/tmp").mkdirs()
        File("/data/local/tmp/getprop.txt").writeText("apps.setting.product.outswver=$version\n")
    }

    @Test
    fun carProfileReadsTheVersionAndLabels() {
        // 23.1.2.250312 is expected to give the fields 23, 12 and 2503, keep the raw string and
        // count as too old; 99.0.0.2601 below is expected not to count as too old.
        setVersion("23.1.2.250312")
        val info = CarProfile.detect()
        assertEquals(CarProfile.VersionInfo(23, 12, 2503, "23.1.2.250312"), info)
        assertTrue(CarProfile.isVersionTooOld)
        assertEquals("23 系列", CarProfile.getSeriesLabel(app))

        setVersion("99.0.0.2601")
        CarProfile.detect()
        assertFalse(CarProfile.isVersionTooOld)
        assertEquals("99 系列", CarProfile.getSeriesLabel(app))

        // Stream types 15 and 3 have fixed labels, while another value such as 7 is shown as "通道"
        // followed by the number.
        CarProfile.setStreamTypeOverride(15)
        assertEquals("导航通道", CarProfile.getChannelLabel(app))
        CarProfile.setStreamTypeOverride(7)
        assertEquals("通道 7", CarProfile.getChannelLabel(app))
        // Setting the override also writes stream_type into lock_config.json, which is read back
        // here.
        assertEquals(7, JSONObject(File("/data/local/tmp/ckzs_sounds/lock_config.json").readText()).getInt("stream_type"))
        CarProfile.setStreamTypeOverride(3)
        assertEquals("媒体通道", CarProfile.getChannelLabel(app))
    }

    @Test
    fun adbAuthorisesThroughTheStandInRunsCommandsAndReadyCallbackDetectsAndStartsCore() {
        val adb = AdbHelper.getInstance()
        val ready = CountDownLatch(1)
        // The callback counts the latch down once authorisation completes, and the await allows
        // five seconds for it.
        adb.init(app) { ready.countDown() }
        assertTrue(ready.await(5, TimeUnit.SECONDS))
        assertTrue(adb.isAuthorized)
        // executeCommand is expected to return the output with its newline, null on a non-zero
        // exit status, and null when the command runs past the 300 ms limit.
        assertEquals("hi there\n", adb.executeCommand("echo hi there"))
        assertNull(adb.executeCommand("exit 3"))
        assertNull(adb.executeCommand("sleep 5", 300))

        // With version 57 on file, the ready callback is expected to detect the profile and
        // request CoreService, which Robolectric records as the next started service.
        setVersion("57.2.1.2506")
        AdbReadyCallback(app).run()
        assertEquals(57, CarProfile.versionInfo?.series)
        assertEquals(CoreService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun licenceRulesTrialAndRefusedRegistration() {
        // The accepted cases are 17 characters long and start with an upper- or lowercase L; a W
        // start, a trailing hyphen or a length of 8 are rejected.
        assertTrue(LicenseManager.isValidVin("LSVAB1234567890XY"))
        assertTrue(LicenseManager.isValidVin("lc-any-chars-0017"))
        assertFalse(LicenseManager.isValidVin("WSVAB1234567890XY"))
        assertFalse(LicenseManager.isValidVin("LSVAB1234567890X-"))
        assertFalse(LicenseManager.isValidVin("LSVAB123"))

        LicenseManager.setContext(app)
        LicenseManager.init(prefs)
        LicenseManager.setVin("LSVAB1234567890XY")
        assertEquals("LSVAB1234567890XY", prefs.getString("vin_code", null))
        LicenseManager.setVin("bad")
        assertEquals("LSVAB1234567890XY", LicenseManager.getVin())

        // ensureTrialStart is expected to adopt the start time found in filesDir/trial_start. That
        // time lies far enough back to give TRIAL_EXPIRED, zero days left and every premium check
        // off.
        File(app.filesDir, "trial_start").writeText("1700000000000")
        LicenseManager.ensureTrialStart(app)
        assertEquals(1700000000000L, prefs.getLong("trial_start_time", 0))
        assertEquals(LicenseManager.LicenseState.TRIAL_EXPIRED, LicenseManager.getLicenseState(app))
        assertEquals(0L, LicenseManager.getTrialRemainingDays(app))
        assertEquals(0L, LicenseManager.getValidRemainingDays(app))
        assertTrue(LicenseManager.isExpired(app))
        assertTrue(LicenseManager.isMustUpdate(app))
        assertFalse(LicenseManager.isPremiumFeatureAvailable(app))

        assertFalse("the licence stand-in refuses every code", LicenseManager.register(app, "ANY-CODE"))
        assertNull(prefs.getString("license_code", null))

        // Premium settings are seeded in both preferences files, so the test can show that
        // clearPremiumPrefs removes them from each and deletes the lock config under /sdcard.
        prefs.edit().putString("lock_sound_file", "a.ogg").putInt("realtime_keycode", 5).commit()
        app.getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).edit().putInt("audio_stream_type", 3).commit()
        LicenseManager.clearPremiumPrefs(app)
        assertFalse(prefs.contains("lock_sound_file"))
        assertFalse(prefs.contains("realtime_keycode"))
        assertFalse(app.getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).contains("audio_stream_type"))
        assertFalse(File("/sdcard/ckzs_sounds/lock_config.json").exists())
    }

    @Test
    fun soundFileInstallerWritesFilesOnceAndToneWavIsValid() {
        val dir = Files.createTempDirectory("sounds").toFile()
        val soundDir = File(dir, "ckzs_sounds")
        val installPrefs = app.getSharedPreferences("install", Context.MODE_PRIVATE)
        // The arguments are the context, the target directory, the package name, an APK path that
        // does not exist, raw resource ids mapped to file names, the preferences holding the
        // marker, and 28 as the marker version.
        val installer = SoundFileInstaller(
            app, soundDir.path, app.packageName, "/none.apk",
            mapOf(R.raw.effect_bird to "effect_bird.ogg", R.raw.effect_duck to "effect_duck.ogg"), installPrefs, 28
        )
        installer.ensureSoundFiles()
        val bird = File(soundDir, "effect_bird.ogg")
        assertArrayEquals(app.resources.openRawResource(R.raw.effect_bird).readBytes(), bird.readBytes())
        assertEquals(28, installPrefs.getInt("sound_init_version", 0))
        // The second call has the same version, and the deleted file stays missing, which shows
        // that the marker alone decides whether copying runs.
        bird.delete()
        installer.ensureSoundFiles()
        assertFalse("the version marker skips the writing", bird.exists())

        // Resource id 0 cannot be opened, so this install fails and leaves the marker at 28
        // instead of 29.
        val broken = SoundFileInstaller(app, soundDir.path, app.packageName, "/none.apk", mapOf(0 to "effect_none.ogg"), installPrefs, 29)
        broken.ensureSoundFiles()
        assertEquals("a failed file keeps the old marker", 28, installPrefs.getInt("sound_init_version", 0))

        var ready = false
        val retry = SoundFileInstaller(app, soundDir.path, app.packageName, "/none.apk", mapOf(R.raw.effect_bird to "effect_bird.ogg"), installPrefs, 30)
        // The first lambda reports whether the file exists, the second runs the work on the
        // calling thread, and the third flags readiness.
        retry.ensureSoundFilesInBackground({ bird.exists() }, { it.run() }, { ready = true })
        waitFor("files ready") { ready }

        val wav = File(dir, "tone.wav")
        // A 1000 Hz tone of 200 ms at 16000 samples per second gives 3200 mono 16-bit samples,
        // that is 6400 data bytes after a 44-byte header.
        installer.generateToneWav(wav, 1000, 200)
        val bytes = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44 + 6400, wav.length().toInt())
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
        // The RIFF size leaves out the first 8 bytes: 6444 − 8 = 6436. Offsets 20 and 22 hold PCM
        // format 1 and one channel.
        assertEquals(6436, bytes.getInt(4))
        assertEquals(1, bytes.getShort(20).toInt())
        assertEquals(1, bytes.getShort(22).toInt())
        assertEquals(16000, bytes.getInt(24))
        // The byte rate is 16000 samples × 2 bytes = 32000.
        assertEquals(32000, bytes.getInt(28))
        assertEquals(16, bytes.getShort(34).toInt())
        // At 16 samples per cycle, sample 804 is 50 cycles plus 4 samples, a quarter cycle, where
        // the sine reaches 1.
        assertEquals(6400, bytes.getInt(40))
        // Sample 804 of a 1 kHz tone is a peak of the sine, outside the fades: 30% of full scale, little-endian.
        assertEquals((0.3 * 32767).toInt(), bytes.getShort(44 + 2 * 804).toInt())
    }
}
