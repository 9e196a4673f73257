/*
 * Robolectric tests that drive OutsidePlayService through start intents and its companion statics.
 * Playing a sound outside should mute the music stream, switch the exterior amp on and apply the
 * requested gain. Completion, replacement, fade and stop should then bring back the stream level,
 * the amp reference count and the saved volume state. The tests also cover a refused
 * realtime-speaking request, and gain and noise-gate values clamped and written to
 * lock_config.json. setUp pins the stream type and context before each test. tearDown stops any
 * player, clears saved state and drops every amp reference, so each test starts from zero.
 */
package com.fenvevia.ckzs

import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaPlayer
import com.fenvevia.ckzs.TestSupport.app
import com.fenvevia.ckzs.TestSupport.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Jobs 11-14: playing a sound outside, realtime speaking, gain and noise gate, fading players. */
@RunWith(RobolectricTestRunner::class)
class OutsidePlayTest {

    /**
     * Fetched again on each access; the `!!` fails the test at once if the shadow application
     * gives no AudioManager.
     */
    private val am get() = app.getSystemService(AudioManager::class.java)!!
    private val music = AudioManager.STREAM_MUSIC

    @Before
    fun setUp() {
        // Forces the profile to report STREAM_MUSIC, so the volume assertions read the same stream
        // the service saves and restores.
        CarProfile.setStreamTypeOverride(music)
        // Gives the companion a context even in tests that call its statics without building the
        // service.
        OutsidePlayService.serviceContext = app
    }

    @After
    fun tearDown() {
        OutsidePlayService.stopCurrentPlayerStatic()
        OutsidePlayService.globalClearSaved()
        // Releases once per outstanding acquire, so a test that failed with the amp held cannot
        // leave a nonzero count for the next one.
        while (ExteriorAmpController.ampRefCount > 0) ExteriorAmpController.releaseAmp()
    }

    /**
     * Builds, creates and delivers the intent as a start command with startId 1, and returns the
     * controller so callers can reach the service through get().
     */
    private fun play(intent: Intent) =
        Robolectric.buildService(OutsidePlayService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun soundFilePlaysOutsideAndCompletionRestoresEverything() {
        val file = File.createTempFile("effect_he", ".ogg").apply { writeText("ogg") }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(100, 0))
        am.setStreamVolume(music, 7, 0)
        // With k = 1 the condition k == 1 holds for trigger t, which points at this file; the
        // three callbacks do nothing here.
        TriggerEvaluator.evaluate(listOf(CardTrigger("t", listOf(TriggerCondition("k", "==", "1")), file.path)), mapOf("k" to 1), {}, {}, {})

        play(Intent().putExtra("sound_file", file.path).putExtra("gain", 500))
        // waitFor is used here for its result, the player the service created.
        val player = waitFor("player started") { OutsidePlayService.player }

        assertEquals(0, am.getStreamVolume(music))
        assertTrue(ExteriorAmpDevice.isOn)
        assertEquals(500, OutsidePlayService.getGainValue())

        // Fires the completion callback by hand, because the shadow player does not finish on its
        // own here.
        shadowOf(player).invokeCompletionListener()
        assertFalse(OutsidePlayService.isPlaying())
        assertFalse(ExteriorAmpDevice.isOn)
        // The level returns asynchronously, so the test polls rather than asserting straight after
        // completion.
        waitFor("navigation volume restored") { am.getStreamVolume(music) == 7 }
        // The evaluator was told: its trigger no longer owns a playing sound, so nothing is stopped.
        OutsidePlayService.player = MediaPlayer()
        var stopped = false
        // With k = 0 the condition fails; the fourth callback is the one expected to stop a sound,
        // and it must not fire.
        TriggerEvaluator.evaluate(listOf(CardTrigger("t", listOf(TriggerCondition("k", "==", "1")), file.path)), mapOf("k" to 0), {}, {}, { stopped = true })
        assertFalse(stopped)
    }

    @Test
    fun aSoundStartedOverAnotherReplacesItAndTheLastOneRestoresTheLevel() {
        // Three temp files, each registered with a 100 ms media info, reduced to their paths.
        val files = (1..3).map { n ->
            File.createTempFile("effect_$n", ".ogg").apply { writeText("ogg") }.path
                .also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(100, 0)) }
        }
        am.setStreamVolume(music, 7, 0)
        play(Intent().putExtra("sound_file", files[0]))
        val first = waitFor("first player") { OutsidePlayService.player }
        play(Intent().putExtra("sound_file", files[1]))
        // takeIf with !== waits for a new player instance, not just any non-null player, which
        // could still be the first.
        val second = waitFor("second player") { OutsidePlayService.player?.takeIf { it !== first } }
        // Replacing one sound with another keeps a single amp reference rather than acquiring a
        // second one.
        assertEquals(1, ExteriorAmpController.ampRefCount)

        // The next sound starts within the restore wait of the one before it.
        shadowOf(second).invokeCompletionListener()
        play(Intent().putExtra("sound_file", files[2]))
        val third = waitFor("third player") { OutsidePlayService.player?.takeIf { it !== second } }
        // Gives pending work from the second completion time to run while the third sound is still
        // playing.
        Thread.sleep(400)
        shadowOf(third).invokeCompletionListener()
        // Done only when the level is back at 7 and the saved stream type has been reset to -1.
        waitFor("navigation volume restored") { am.getStreamVolume(music) == 7 && OutsidePlayService.savedStreamType == -1 }
    }

    @Test
    fun emptyOrMissingFileStopsTheService() {
        // The intent names no sound at all, and the service is expected to stop itself.
        val empty = play(Intent().putExtra("event_type", "lock"))
        assertTrue(shadowOf(empty.get()).isStoppedBySelf)
        // Here the named file does not exist, which should also end in stopSelf.
        val missing = play(Intent().putExtra("file", "no_such_sound.ogg"))
        assertTrue(shadowOf(missing.get()).isStoppedBySelf)
        // Neither failed start may leave a player behind.
        assertNull(OutsidePlayService.player)
    }

    @Test
    fun realtimeSpeakingIsBlockedByTheExpiredLicenceAndStopAnswersItsState() {
        // The half-second sleep lets the start attempt finish before the test checks that speaking
        // never began.
        play(Intent().putExtra("command", "startRealtime"))
        Thread.sleep(500)
        assertFalse(OutsidePlayService.isRealtimeSpeaking())
        // A refused start must not hold the amp either.
        assertEquals(0, ExteriorAmpController.ampRefCount)

        play(Intent().putExtra("command", "stopRealtime"))
        val state = shadowOf(app).broadcastIntents.last { it.action == "com.fenvevia.ckzs.ACTION_REALTIME_STATE" }
        assertFalse(state.getBooleanExtra("speaking", true))
    }

    @Test
    fun gainAndNoiseGateAreClampedAndKeptInLockConfig() {
        val config = File("/sdcard/ckzs_sounds/lock_config.json")
        // 20000 is above the maximum and is stored as 10000, and this call saves to the config
        // file.
        OutsidePlayService.setGainValue(20000)
        assertEquals(10000, OutsidePlayService.getGainValue())
        OutsidePlayService.setGainValue(-5, save = false)
        assertEquals(0, OutsidePlayService.getGainValue())
        assertEquals(10000, JSONObject(config.readText()).getInt("gain"))

        // The noise-gate ceiling is 7000.
        OutsidePlayService.setNoiseGateThreshold(9000)
        assertEquals(7000, OutsidePlayService.getNoiseGateThreshold())
        OutsidePlayService.setNoiseGateThreshold(-1)
        val json = JSONObject(config.readText())
        assertEquals(0, json.getInt("noise_gate"))
        assertEquals(10000, json.getInt("gain"))
    }

    @Test
    fun companionStopsFadesAndKeepsVolumes() {
        am.setStreamVolume(music, 2, 0)
        OutsidePlayService.globalSaveVolume(music, 5)
        // The second save is ignored: restore returns 5, the first saved level, not 9 and not the
        // current 2.
        OutsidePlayService.globalSaveVolume(music, 9)
        OutsidePlayService.globalRestoreVolume(am)
        assertEquals(5, am.getStreamVolume(music))
        // A saved 0 changes nothing on restore, and the level stays at 5.
        OutsidePlayService.globalSaveVolume(music, 0)
        OutsidePlayService.globalRestoreVolume(am)
        assertEquals(5, am.getStreamVolume(music))

        OutsidePlayService.player = MediaPlayer()
        OutsidePlayService.recording = true
        // Stopping also clears the recording flag as well as the player.
        OutsidePlayService.stopCurrentPlayerStatic()
        assertNull(OutsidePlayService.player)
        assertFalse(OutsidePlayService.recording)

        OutsidePlayService.player = MediaPlayer()
        OutsidePlayService.muteReplaceCurrentPlayer()
        assertNull(OutsidePlayService.player)

        OutsidePlayService.player = MediaPlayer()
        // The fade runs on another thread, hence waitFor instead of a direct assertion.
        OutsidePlayService.fadeOutAndStopPlayer()
        waitFor("fade-out thread stops the player") { OutsidePlayService.player == null }

        am.setStreamVolume(music, 0, 0)
        OutsidePlayService.player = MediaPlayer()
        // Sets up a full state to tear down: a player, one amp reference and a saved volume of 6.
        ExteriorAmpController.acquireAmp()
        OutsidePlayService.savedVolume = 6
        OutsidePlayService.fadeOutStopStatic()
        // Advances the paused main looper by 400 ms so that fade steps posted to it actually run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull(OutsidePlayService.player)
        assertEquals(0, ExteriorAmpController.ampRefCount)
        assertEquals(-1, OutsidePlayService.savedVolume)
        // A muted navigation stream comes back at 3 one second later.
        waitFor("navigation volume restored") { am.getStreamVolume(music) == 3 }

        // 16 kHz, mono, 16-bit PCM with a 2048-byte buffer must produce a track object.
        assertNotNull(OutsidePlayService.buildNaviAudioTrack(music, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 2048))
    }
}
