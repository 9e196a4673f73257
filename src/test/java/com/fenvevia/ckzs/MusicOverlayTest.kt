/*
 * Tests the music path from notifications and media sessions to broadcasts, the overlay card with
 * its lyric line, the parsing and lookup of lyrics, the accessibility service's window reports and
 * the speak key. Services are built with Robolectric and driven by calling their callbacks
 * directly. Results are read from the broadcasts recorded by Robolectric, the views added to the
 * window manager and the next started service. A local lyrics file is written before each test so
 * that lookups by title and artist can find it without a network.
 */
package com.fenvevia.ckzs

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.fenvevia.ckzs.TestSupport.app
import com.fenvevia.ckzs.TestSupport.waitFor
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/** Jobs 15-19: music info, desktop card and lyrics, lyric parsing, launcher home, speak key. */
@RunWith(RobolectricTestRunner::class)
class MusicOverlayTest {

    @Before
    fun writeLyrics() {
        // The file name joins artist and title; it holds a title tag and two timed lines, at 0 s
        // and 5 s.
        File("/sdcard/ckzs_lrc").mkdirs()
        File("/sdcard/ckzs_lrc/Jay - Sunny Day.lrc").writeText("[ti:Sunny Day]\n[00:00.00]first line\n[00:05.00]second line\n")
    }

    /**
     * Every broadcast the app has sent so far with this action, oldest first.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    @Test
    fun postedMusicNotificationIsBroadcastAndItsRemovalStops() {
        val service = Robolectric.buildService(MusicNotificationListenerService::class.java).create().get()
        // Builds a posted notification whose title extra is given and whose text extra, Jay,
        // becomes the artist.
        fun sbn(pkg: String, title: String): StatusBarNotification {
            val n = Notification.Builder(app, "music").setSmallIcon(android.R.drawable.ic_media_play).build()
            n.extras.putString(Notification.EXTRA_TITLE, title)
            n.extras.putString(Notification.EXTRA_TEXT, "Jay")
            return StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L)
        }
        // A notification from com.example.chat is expected to produce no music update.
        service.onNotificationPosted(sbn("com.example.chat", "hello"))
        assertTrue(broadcasts(MusicNotificationListenerService.ACTION_MUSIC_UPDATE).isEmpty())

        // The update is expected to carry the title, the artist taken from the text extra, the
        // package, and playing true.
        service.onNotificationPosted(sbn("com.kugou.android", "Sunny Day"))
        val update = broadcasts(MusicNotificationListenerService.ACTION_MUSIC_UPDATE).single()
        assertEquals("Sunny Day", update.getStringExtra("title"))
        assertEquals("Jay", update.getStringExtra("artist"))
        assertEquals("com.kugou.android", update.getStringExtra("pkg"))
        assertTrue(update.getBooleanExtra("playing", false))

        // Removing a notification with a different title sends no stop; only a removal whose title
        // matches the song sends ACTION_MUSIC_STOP.
        service.onNotificationRemoved(sbn("com.kugou.android", "Other"))
        assertTrue(broadcasts(MusicNotificationListenerService.ACTION_MUSIC_STOP).isEmpty())
        service.onNotificationRemoved(sbn("com.kugou.android", "Sunny Day"))
        assertEquals(1, broadcasts(MusicNotificationListenerService.ACTION_MUSIC_STOP).size)
    }

    @Test
    fun onlyTheActiveMediaSessionIsShown() {
        // Each controller is given a package, a title and a playing state, and is registered with
        // the shadow session manager.
        fun session(pkg: String, title: String) = MediaController(app, MediaSession(app, pkg).sessionToken).also {
            shadowOf(it).setPackageName(pkg)
            shadowOf(it).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build())
            shadowOf(it).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
            shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(it)
        }
        session("com.luna.music", "Song A")
        session("cn.kuwo.player", "Song B")
        Robolectric.buildService(MusicNotificationListenerService::class.java).create().get().onListenerConnected()
        // Three seconds of main-looper time let the listener's scan after connecting run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Both sessions are playing, yet only Song A from the first one is broadcast and recorded
        // as currentPkg.
        assertEquals(listOf("Song A"), broadcasts(MusicNotificationListenerService.ACTION_MUSIC_UPDATE).map { it.getStringExtra("title") })
        assertEquals("com.luna.music", MusicNotificationListenerService.currentPkg)
    }

    @Test
    fun overlayShowsTheCardOnHomeAndTheCurrentLyricLine() {
        // Grants the overlay permission and turns the card on in preferences; startSelf is
        // expected to request DesktopCardService.
        ShadowSettings.setCanDrawOverlays(true)
        app.getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit().putBoolean("desktop_card_enabled", true).commit()
        DesktopCardService.startSelf(app)
        assertEquals(DesktopCardService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val controller = Robolectric.buildService(DesktopCardService::class.java).create()
        val looper = shadowOf(android.os.Looper.getMainLooper())

        app.sendBroadcast(
            Intent(MusicNotificationListenerService.ACTION_MUSIC_UPDATE)
                .putExtra("title", "Sunny Day").putExtra("artist", "Jay").putExtra("playing", true)
        )
        app.sendBroadcast(Intent(DesktopCardService.ACTION_WINDOW_CHANGED).putExtra("isHome", 1))
        val wm = Shadow.extract<ShadowWindowManagerImpl>(controller.get().getSystemService(WindowManager::class.java))
        // Advances the looper by 300 ms and returns the texts of the visible TextViews in the
        // single overlay window; the result is empty when no window exists or the window is
        // hidden.
        fun shown(): List<String> {
            looper.idleFor(Duration.ofMillis(300))
            val root = wm.views.singleOrNull() as? ViewGroup ?: return emptyList()
            if (root.visibility != View.VISIBLE) return emptyList()
            return (0 until root.childCount).map { root.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        }
        // On the home screen, the card shows "title - artist", and the lyric line for position 0
        // comes from the local file.
        assertEquals(listOf("Sunny Day - Jay", "first line"), waitFor("card and lyric") { shown().takeIf { it.size == 2 } })

        // Off the home screen only the lyric line stays. After a music stop nothing is shown.
        app.sendBroadcast(Intent(DesktopCardService.ACTION_WINDOW_CHANGED).putExtra("isHome", 0))
        assertEquals(listOf("first line"), shown())
        app.sendBroadcast(Intent(MusicNotificationListenerService.ACTION_MUSIC_STOP))
        assertEquals(emptyList<String>(), shown())
        controller.destroy()
    }

    @Test
    fun lyricsParseFindAndIndexLocalFiles() {
        // "[00:12.5]" reads as 12500 ms and "[01:02.34]" as 62340 ms. Two tags on one line give
        // two lines, and the [1000,200] form starts at 1000 ms. The [ar:] tag and an empty text
        // are skipped, and the result is sorted by time.
        assertEquals(
            listOf(LrcFetcher.LrcLine(1000, "qq"), LrcFetcher.LrcLine(12500, "la"), LrcFetcher.LrcLine(62340, "x"), LrcFetcher.LrcLine(90000, "la")),
            LrcFetcher.parseLrc("[00:12.5][01:30.00]la\n[01:02.34]x\n[ar:someone]\n[00:20.00]\n[1000,200]qq")
        )
        // The <start,length> word tags are removed, so "he" and "llo" join into "hello" at 1000
        // ms. A line that is empty after the tags are removed and an untagged line are dropped,
        // and the result is sorted.
        assertEquals(
            listOf(LrcFetcher.LrcLine(500, "a"), LrcFetcher.LrcLine(1000, "hello")),
            LrcFetcher.parseSodaLyric("[1000,500]<0,1>he<1,2>llo\n[500,100]a\n[700,10]<1,1>\nplain")
        )
        // Lines start at 0, 1000 and 2000 ms. A time before the first line gives −1, 1500 ms gives
        // index 1, and any time past the last line gives 2.
        val lines = LrcFetcher.parseLrc("[00:00]a\n[00:01]b\n[00:02]c")
        assertEquals(listOf(-1, 0, 1, 1, 2), listOf(-1L, 0L, 1000L, 1500L, 9000L).map { LrcFetcher.findCurrentLineBinary(lines, it) })
        assertEquals(listOf(-1, 1, 2), listOf(-1L, 1500L, 9000L).map { LrcFetcher.findCurrentLine(lines, it) })

        // The id is taken from a /track/ path, a track_id query, a JSON trace_id, or a bare run of
        // seven digits; five digits and null give null.
        assertEquals(
            listOf("809806309", "123", "456", "1234567", null, null),
            listOf("https://m.example/track/809806309?x=1", "a?track_id=123", "{\"trace_id\":\"456\"}", "1234567", "12345", null).map { LrcFetcher.extractTrackId(it) }
        )

        // The local file is found from the title and artist. An empty title gives null, and the
        // online variant matches "sunny day" and "JAY" regardless of case, giving the two timed
        // lines.
        assertEquals("first line", LrcFetcher.getLrc("Sunny Day", "Jay")!!.first().text)
        assertNull(LrcFetcher.getLrc("", "Jay"))
        assertEquals(2, LrcFetcher.getLrcWithOnline("sunny day", "JAY", "1", "com.other")!!.size)
    }

    private fun windowEvent(pkg: String, cls: String) = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
        packageName = pkg
        className = cls
    }

    @Test
    fun launcherHomeWindowIsReportedAndOtherWindowsAreThrottled() {
        val service = Robolectric.buildService(MyAccessibilityService::class.java).create().get()
        val action = "com.fenvevia.ckzs.ACTION_WINDOW_CHANGED"
        // The launcher's HomeActivity is reported with isHome 1 and its class name.
        service.onAccessibilityEvent(windowEvent("com.android.launcher3", "com.android.launcher3.HomeActivity"))
        val home = broadcasts(action).last()
        assertEquals(1, home.getIntExtra("isHome", -1))
        assertEquals("com.android.launcher3.HomeActivity", home.getStringExtra("cls"))

        // The pause puts the next event outside the throttle window that follows the home report.
        Thread.sleep(310)
        service.onAccessibilityEvent(windowEvent("com.android.launcher3", "com.android.launcher3.AllAppsActivity"))
        // Only one broadcast is added for the two events, and it reports isHome 0.
        service.onAccessibilityEvent(windowEvent("com.android.settings", "com.android.settings.SubSettings"))
        val sent = broadcasts(action)
        assertEquals(2, sent.size)
        assertEquals(0, sent.last().getIntExtra("isHome", -1))
        // Windows of the app's own package are expected not to be reported.
        service.onAccessibilityEvent(windowEvent(app.packageName, "com.fenvevia.ckzs.Any"))
        assertEquals(2, broadcasts(action).size)
    }

    @Test
    fun configuredSpeakKeyStartsRealtimeSpeaking() {
        val service = Robolectric.buildService(MyAccessibilityService::class.java).create().get()
        // Android delivers key events to the protected onKeyEvent.
        val onKeyEvent = MyAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        fun key(action: Int, code: Int) = onKeyEvent.invoke(service, KeyEvent(action, code)) as Boolean
        // Sets 131 as the speak key; other keys, such as 24, are not consumed and start nothing.
        MyAccessibilityService.setRealtimeKeyCode(131)
        assertFalse(key(KeyEvent.ACTION_DOWN, 24))
        assertNull(shadowOf(app).nextStartedService)

        // Both the down and the up of the configured key are consumed. Together they start the
        // playback service with startRealtime and set realtime_key_speaking in preferences.
        assertTrue(key(KeyEvent.ACTION_DOWN, 131))
        assertTrue(key(KeyEvent.ACTION_UP, 131))
        val start = shadowOf(app).nextStartedService
        assertEquals("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE", start.action)
        assertEquals("startRealtime", start.getStringExtra("command"))
        assertTrue(app.getSharedPreferences("ckzs", Context.MODE_PRIVATE).getBoolean("realtime_key_speaking", false))
        // Clears the key again so that later tests do not react to 131.
        MyAccessibilityService.setRealtimeKeyCode(-1)
    }
}
