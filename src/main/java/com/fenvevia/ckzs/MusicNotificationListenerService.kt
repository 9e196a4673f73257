/*
 * Tracks what a music player is playing by merging two sources: notifications posted by a fixed
 * set of player packages, and media sessions polled once a second on the main looper. Song fields,
 * play state and a position base with its update time live in the companion object, so other code
 * can read them statically. Each poll registers one shared callback per music package, re-reads
 * the first music session, tracks which package is active and drops controllers whose sessions are
 * gone. Changes go out as broadcasts limited to this app's package: an update carrying every song
 * field, or a stop with no extras.
 */
package com.fenvevia.ckzs

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

/**
 * 音乐通知监听服务
 *
 * 从音乐 APP 的通知和媒体会话中读取歌曲信息与播放状态，
 * 播放位置取自 playback.position，播放中时加上 updateTime 起经过的时间。
 */
class MusicNotificationListenerService : NotificationListenerService() {

    /**
     * The fields below are process-wide. Their setters are private, so only this service writes
     * them.
     */
    companion object {
        private const val TAG = "MusicNotify"
        const val ACTION_MUSIC_UPDATE = "com.fenvevia.ckzs.ACTION_MUSIC_UPDATE"
        const val ACTION_MUSIC_STOP = "com.fenvevia.ckzs.ACTION_MUSIC_STOP"

        /**
         * Notification callbacks and session polling ignore every package that is not in this set.
         */
        private val MUSIC_APPS: Set<String> = setOf(
            "com.fenvevia.mediacenter",
            "com.fenvevia.synclink",
            "com.netease.cloudmusic", // 网易云音乐
            "com.kugou.android", // 酷狗音乐
            "com.qq.music",
            "com.tencent.qqmusic", // QQ音乐
            "cmccwm.mobilemusic", // 咪咕音乐
            "cn.kuwo.player", // 酷我音乐
            "remix.music.player",
            "cmgyunting.vehicleplayer.cnr",
            "com.luna.music",
            "com.luna.music.car",
            "com.qishui.app",
        )

        var currentTitle: String = ""
            private set
        var currentArtist: String = ""
            private set
        var currentPkg: String = ""
            private set
        var currentDuration: Long = 0L
            private set
        /**
         * Exposed read-only through isCurrentPlaying. handleUpdate sets it, and polling clears it
         * when the player switches or when no music session remains.
         */
        private var currentPlaying: Boolean = false
        var currentTrackId: String = ""
            private set
        var currentMediaId: String = ""
            private set
        /**
         * Empty means no active music package is known. The controller callbacks look up their
         * controller by this key and do nothing when it is not registered.
         */
        private var lastActivePkg: String = ""

        /**
         * Milliseconds taken from the last non-null PlaybackState. A player switch does not reset
         * it.
         */
        private var lastPosBase: Long = 0L

        /** 最后一次收到音乐APP位置更新时的 updateTime */
        private var lastPosUpdateTime: Long = 0L

        /** 实时播放位置 = base + 从 updateTime 起经过的 elapsedRealtime */
        fun getRealtimePosition(): Long {
            if (!currentPlaying) return lastPosBase
            // 优先用 updateTime 计算
            if (lastPosUpdateTime > 0) {
                // Example: base 30000, updateTime 100000, elapsedRealtime now 102500 gives 30000 +
                // 2500 = 32500.
                return lastPosBase + (SystemClock.elapsedRealtime() - lastPosUpdateTime)
            }
            // An update time of 0 gives nothing to extrapolate from, so the base is returned
            // unchanged.
            return lastPosBase
        }

        val isCurrentPlaying: Boolean get() = currentPlaying
    }

    private var sessionManager: MediaSessionManager? = null
    /**
     * Runs the poll loop and delivers controller callbacks, so those two paths never interleave.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by package name. The first controller seen for a package is kept until its package has
     * no active session.
     */
    private val controllers = mutableMapOf<String, MediaController>()

    /**
     * The poll reposts this runnable at its end, which forms the one-second loop.
     */
    private val pollRun = object : Runnable {
        override fun run() { pollActiveSessions() }
    }

    // 回调不区分来源 controller，只按当前 active 播放器的 controller 重新读取它自己的信息与状态
    private val ctrlCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: android.media.MediaMetadata?) {
            val controller = controllers[lastActivePkg] ?: return
            handleUpdate(lastActivePkg, controller.metadata, controller.playbackState)
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            val controller = controllers[lastActivePkg] ?: return
            handleUpdate(lastActivePkg, controller.metadata, controller.playbackState)
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // The manager is set before the first poll is posted, so that poll can already query
        // sessions.
        sessionManager = getSystemService(MediaSessionManager::class.java)
        L.i(TAG, "onListenerConnected")
        handler.post(pollRun)
    }

    /**
     * Notification data overwrites title, artist and package even while session data exists for
     * the same song.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (MUSIC_APPS.contains(sbn.packageName)) {
            extractMusicInfo(sbn)
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (MUSIC_APPS.contains(sbn.packageName)) {
            val n = sbn.notification.extras
            // Stops only when the removed notification's title and package both match the current
            // song.
            if (n != null && n.getString(android.app.Notification.EXTRA_TITLE, "") == currentTitle && sbn.packageName == currentPkg) {
                broadcastStop()
            }
        }
    }

    /** 从音乐 APP 通知提取歌曲信息 */
    private fun extractMusicInfo(sbn: StatusBarNotification) {
        // Duration, track ID and media ID are left untouched, so the broadcast carries whatever
        // session data set earlier. It always reports playing=true, whatever the session state is.
        try {
            val extras = sbn.notification.extras ?: return
            val t = extras.getString(android.app.Notification.EXTRA_TITLE, "") ?: ""
            val a = extras.getString(android.app.Notification.EXTRA_TEXT, "") ?: ""
            if (t.isBlank()) return
            currentTitle = t
            currentArtist = a
            currentPkg = sbn.packageName
            broadcastUpdate(true)
        } catch (e: Exception) {
            L.e(TAG, "extract fail: ${e.message}")
        }
    }

    /**
     * Metadata is applied only when the title is non-blank and differs from currentTitle. A new
     * track with the same title therefore keeps the old artist and duration. The position base is
     * refreshed on every non-null state, but a broadcast is sent only on a title change or a
     * play-state flip, never for position alone.
     */
    private fun handleUpdate(pkg: String, metadata: MediaMetadata?, state: PlaybackState?) {
        var changed = false

        if (metadata != null) {
            val title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""
            // Falls back to the album, then to an empty string.
            val artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: (metadata.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: "")
            val duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)

            val mediaId = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID) ?: ""
            val mediaUri = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_URI) ?: ""

            // 从 mediaId / mediaUri 中提取歌曲ID
            var trackId = LrcFetcher.extractTrackId(mediaId)
            // mediaUri is consulted only when mediaId yields no ID.
            if (trackId == null) {
                trackId = LrcFetcher.extractTrackId(mediaUri)
            }

            if (title.isNotBlank() && title != currentTitle) {
                currentTitle = title
                currentArtist = artist
                currentDuration = duration
                currentPkg = pkg
                currentMediaId = mediaId
                currentTrackId = trackId ?: ""
                changed = true
            }
        }

        // 从 playback.position 读取播放位置
        if (state != null) {
            // Only STATE_PLAYING counts as playing. Paused, buffering and every other state count
            // as not playing.
            val playing = state.state == PlaybackState.STATE_PLAYING
            val statePos = state.position

            // 无论 metadata 是否变化都更新位置
            lastPosBase = statePos
            // This update time is in the elapsedRealtime timebase, which is why
            // getRealtimePosition can subtract it from SystemClock.elapsedRealtime().
            lastPosUpdateTime = state.lastPositionUpdateTime
            // This repeats getRealtimePosition's arithmetic, and here it feeds only the log line.
            val realPos = if (playing && lastPosUpdateTime > 0) {
                lastPosBase + (SystemClock.elapsedRealtime() - lastPosUpdateTime)
            } else {
                lastPosBase
            }
            Log.wtf(TAG, "handleUpdate: base=${state.position} updateTime=${state.lastPositionUpdateTime} realPos=$realPos playing=$playing pkg=$pkg")

            if (playing != currentPlaying) {
                currentPlaying = playing
                changed = true
            }
        }

        // Uses the play state as stored after this update.
        if (changed) broadcastUpdate(currentPlaying)
    }

    private fun pollActiveSessions() {
        try {
            // This return leaves the function before postDelayed, so no further poll is scheduled
            // while the manager is null.
            val mgr = sessionManager ?: return
            val activeSessions = mgr.getActiveSessions(
                ComponentName(packageName, MusicNotificationListenerService::class.java.name)
            )

            for (ctrl in activeSessions) {
                val pkg = ctrl.packageName
                if (!MUSIC_APPS.contains(pkg)) continue
                // Each package's callback is registered once. Only the first (active) music
                // session's state is re-read on every poll.
                if (!controllers.containsKey(pkg)) {
                    ctrl.registerCallback(ctrlCallback, handler)
                    controllers[pkg] = ctrl
                    L.i(TAG, "registered: $pkg")
                }
                // Only the first music session in list order is re-read. For sessions [other, B,
                // C] where B and C are music players, only B's metadata and state are applied. The
                // predicate always matches, because the loop has already reached a music session.
                if (ctrl === activeSessions.first { MUSIC_APPS.contains(it.packageName) }) handleUpdate(pkg, ctrl.metadata, ctrl.playbackState)
            }

            // 检测当前 active 播放器
            val currentPkgs = activeSessions.map { it.packageName }.toSet()
            // toSet and filter keep the list order, so this first package is the same one whose
            // session was re-read above.
            val musicActive = currentPkgs.filter { MUSIC_APPS.contains(it) }

            if (musicActive.isNotEmpty()) {
                val newActivePkg = musicActive.first()
                // The loop above has already applied the new player's title. Clearing it here
                // means the next poll sees a title different from the empty currentTitle, and
                // broadcasts it afresh. Duration, track ID, media ID and the position base are not
                // cleared.
                if (newActivePkg != lastActivePkg && lastActivePkg.isNotBlank()) {
                    // 切换到新播放器（非首次启动）：清空缓存的歌曲信息
                    if (currentTitle.isNotBlank()) {
                        broadcastStop()
                    }
                    currentTitle = ""
                    currentArtist = ""
                    currentPlaying = false
                    lastActivePkg = newActivePkg
                } else if (lastActivePkg.isBlank()) {
                    // 首次启动：记录 active 包名（不广播）
                    lastActivePkg = newActivePkg
                }
            } else {
                // This branch runs once when the last music session disappears, then the empty
                // lastActivePkg keeps it idle.
                if (lastActivePkg.isNotBlank()) {
                    // 没有活跃的音乐应用会话
                    if (currentTitle.isNotBlank()) {
                        broadcastStop()
                    }
                    currentTitle = ""
                    currentArtist = ""
                    currentPlaying = false
                    lastActivePkg = ""
                }
            }

            // 清理不活跃的 controller
            val keysToRemove = controllers.keys.filter { it !in currentPkgs }
            for (pkg in keysToRemove) {
                controllers[pkg]?.unregisterCallback(ctrlCallback)
                controllers.remove(pkg)
            }
        } catch (e: Exception) {
            // The exception is swallowed inside the try, so the repost below still runs.
            L.d(TAG, "poll fail: ${e.message}")
        }
        handler.postDelayed(pollRun, 1000)
    }

    override fun onDestroy() {
        // Dropping pending polls ends the loop before the callbacks are unregistered.
        handler.removeCallbacksAndMessages(null)
        for (ctrl in controllers.values) {
            try { ctrl.unregisterCallback(ctrlCallback) } catch (_: Exception) {}
        }
        controllers.clear()
        super.onDestroy()
    }

    private fun broadcastUpdate(playing: Boolean) {
        try {
            val i = Intent(ACTION_MUSIC_UPDATE).apply {
                setPackage(packageName)
                putExtra("title", currentTitle)
                putExtra("artist", currentArtist)
                putExtra("duration", currentDuration)
                // The position is extrapolated at send time, not taken from the moment the state
                // arrived.
                putExtra("position", getRealtimePosition())
                putExtra("playing", playing)
                putExtra("pkg", currentPkg)
                putExtra("trackId", currentTrackId)
                putExtra("mediaId", currentMediaId)
            }
            sendBroadcast(i)
        } catch (e: Exception) { L.e(TAG, "broadcast fail: ${e.message}") }
    }

    private fun broadcastStop() {
        try {
            // Receivers get only the action. They must clear their own song data.
            val i = Intent(ACTION_MUSIC_STOP).apply {
                    setPackage(packageName)
            }
            sendBroadcast(i)
        } catch (_: Exception) {}
    }
}
