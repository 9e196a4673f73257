/*
 * A foreground service that keeps one overlay window with two lines. The first shows "title -
 * artist" while the last window broadcast flagged home and the card preference is on. The second
 * shows the current lyric line while music plays and the lyric preference is on. Music and window
 * broadcasts update its fields, and a 300 ms main-looper tick re-runs refresh so the lyric follows
 * the playback position. Lyrics for a new track load on a background thread. The overlay is
 * created lazily and hidden, not removed, when neither line applies.
 */
package com.fenvevia.ckzs

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * 桌面卡片 / 歌词悬浮窗：在 launcher 主页显示“歌名 - 歌手”，播放时显示当前歌词行。
 */
class DesktopCardService : Service() {

    /**
     * Receiver callbacks, the tick and posted lyric results all run on the main thread, so every
     * field here is read and written there without locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var overlay: LinearLayout? = null
    private var cardView: TextView? = null
    private var lyricView: TextView? = null
    private var title = ""
    private var artist = ""
    private var playing = false
    /**
     * Set from the isHome extra: 1 means true, and any other value or a missing extra means false.
     */
    private var isHome = false
    /**
     * Timed lyric lines for the current track; emptied on a track change or stop so an old lyric
     * never shows.
     */
    private var lines: List<LrcFetcher.LrcLine> = emptyList()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                MusicNotificationListenerService.ACTION_MUSIC_UPDATE -> onMusicUpdate(intent)
                MusicNotificationListenerService.ACTION_MUSIC_STOP -> {
                    title = ""
                    artist = ""
                    playing = false
                    lines = emptyList()
                    refresh()
                }
                ACTION_WINDOW_CHANGED -> {
                    isHome = intent.getIntExtra("isHome", 0) == 1
                    refresh()
                }
            }
        }
    }

    /**
     * Re-posts itself every 300 ms until onDestroy removes all callbacks from the handler.
     */
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 300)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(
            4,
            NotificationHelper.buildForeground(this, "desktop_card", "Desktop Card", "Desktop Card", android.R.drawable.ic_media_play)
        )
        val filter = IntentFilter()
        filter.addAction(MusicNotificationListenerService.ACTION_MUSIC_UPDATE)
        filter.addAction(MusicNotificationListenerService.ACTION_MUSIC_STOP)
        filter.addAction(ACTION_WINDOW_CHANGED)
        registerReceiver(receiver, filter)
        handler.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        try { unregisterReceiver(receiver) } catch (_: Exception) {}
        overlay?.let { view ->
            try { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(view) } catch (_: Exception) {}
        }
        overlay = null
        super.onDestroy()
    }

    private fun onMusicUpdate(intent: Intent) {
        val newTitle = intent.getStringExtra("title") ?: ""
        val newArtist = intent.getStringExtra("artist") ?: ""
        playing = intent.getBooleanExtra("playing", false)
        // Only a title or artist change resets the lyrics and starts a load; a play/pause update
        // for the same track just refreshes.
        if (newTitle != title || newArtist != artist) {
            title = newTitle
            artist = newArtist
            lines = emptyList()
            val trackId = intent.getStringExtra("trackId")?.takeIf { it.isNotBlank() }
            val pkg = intent.getStringExtra("pkg")
            // Lyrics may come from the network, so they load off the main thread.
            thread(isDaemon = true, name = "LrcLoad") {
                val loaded = try { LrcFetcher.getLrcWithOnline(newTitle, newArtist, trackId, pkg) } catch (_: Exception) { null }
                handler.post {
                    // Compares against the fields at the time the result runs, so lyrics for a
                    // track that was replaced while loading are dropped.
                    if (newTitle == title && newArtist == artist) {
                        lines = loaded ?: emptyList()
                        refresh()
                    }
                }
            }
        }
        refresh()
    }

    private fun refresh() {
        val prefs = getSharedPreferences("ckzs", MODE_PRIVATE)
        // The card needs the preference, which is off by default, plus the home flag and a title;
        // the lyric preference defaults to on.
        val showCard = prefs.getBoolean("desktop_card_enabled", false) && isHome && title.isNotEmpty()
        val lyric = if (prefs.getBoolean("lyric_enabled", true) && playing) currentLine() else null
        if (!showCard && lyric == null) {
            overlay?.visibility = View.GONE
            return
        }
        // Without an overlay nothing is shown this time, and the next tick tries to create it
        // again.
        val root = overlay ?: createOverlay() ?: return
        cardView?.text = "$title - $artist"
        cardView?.visibility = if (showCard) View.VISIBLE else View.GONE
        lyricView?.text = lyric
        lyricView?.visibility = if (lyric != null) View.VISIBLE else View.GONE
        root.visibility = View.VISIBLE
    }

    private fun currentLine(): String? {
        val current = lines
        // A negative index is treated as no current line.
        val index = LrcFetcher.findCurrentLineBinary(current, MusicNotificationListenerService.getRealtimePosition())
        return if (index >= 0) current[index].text else null
    }

    /** One overlay window with the card line and the lyric line; none without overlay permission. */
    private fun createOverlay(): LinearLayout? {
        if (!Settings.canDrawOverlays(this)) return null
        return try {
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            val root = LinearLayout(this)
            root.orientation = LinearLayout.VERTICAL
            root.setBackgroundColor(0xCC000000.toInt())
            root.setPadding(24, 12, 24, 12)
            val card = TextView(this)
            card.setTextColor(Color.WHITE)
            card.textSize = 16f
            val lyric = TextView(this)
            lyric.setTextColor(Color.parseColor("#4CAF50"))
            lyric.textSize = 20f
            root.addView(card)
            root.addView(lyric)
            // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let keys and touches pass through to the
            // apps beneath.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
            )
            params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // 24 dp from the top, converted to pixels: a density of 2.0 gives y = 48.
            params.y = (24 * resources.displayMetrics.density).toInt()
            wm.addView(root, params)
            cardView = card
            lyricView = lyric
            overlay = root
            root
        } catch (e: Exception) {
            L.e("DesktopCard", "createOverlay fail: ${e.message}")
            null
        }
    }

    companion object {
        const val ACTION_WINDOW_CHANGED = "com.fenvevia.ckzs.ACTION_WINDOW_CHANGED"

        /**
         * startForegroundService requires the service to call startForeground soon after starting;
         * onCreate does that first.
         */
        fun startSelf(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, DesktopCardService::class.java))
        }
    }
}
