/*
 * A started service plays a sound file, or relays the microphone live, on a chosen audio stream
 * while the navigation stream is muted and an exterior amp is held. onStartCommand resolves the
 * file from extras or preferences and the gain from preferences or extras, stops any current
 * player, and runs playOutside on a worker thread under lock. playOutside mutes navigation,
 * requests focus and acquires the amp before starting a MediaPlayer; the completion or error
 * handler undoes those steps and stops the service. The companion holds the shared player, saved
 * volumes and gain settings, so static stop helpers and FadeOutStopStaticRunnable can reach them.
 * In realtime mode, frames from an AudioRecord are noise-gated and written to an AudioTrack until
 * realtimeSpeaking turns false.
 */
package com.fenvevia.ckzs

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import org.json.JSONObject

import java.io.File

class OutsidePlayService : Service() {

    private val TAG = "OutsidePlay"

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Holds the name of the file last passed to playOutside. The completion handler takes and
         * clears it to report which sound finished.
         */
        @Volatile
        private var currentPlayingFile: String? = null
        /**
         * The completion and error listeners are detached before stop/release, so this player's
         * handlers (volume restore, stopSelf) do not run for the replaced sound; its amp hold is
         * released here. Each call has its own try, so a failing step still lets release run.
         */
        fun muteReplaceCurrentPlayer() {
            if (player != null) ExteriorAmpController.releaseAmp()
            try { player?.setVolume(0f, 0f) } catch (_: Exception) {}
            try { player?.setOnCompletionListener(null) } catch (_: Exception) {}
            try { player?.setOnErrorListener(null) } catch (_: Exception) {}
            try { player?.stop() } catch (_: Exception) {}
            try { player?.release() } catch (_: Exception) {}
            // Recording and the saved navigation volume are left untouched here. If a volume is
            // saved, the next play's muteNaviChannel treats the stream as already muted and keeps
            // the original level.
            player = null
        }

        /**
         * Speeds the current player up fourfold so the remaining sound passes quickly, then fades
         * and releases it on the main looper through FadeOutStopStaticRunnable. naviStream is read
         * from CarProfile now, so the delayed restore targets the stream chosen at this moment.
         */
        fun fadeOutStopStatic() {
            // With no player there is nothing to fade, and no restore thread is started.
            val mp = player ?: return
            val naviStream = CarProfile.streamType
            Log.e("OutsidePlay", "fadeOutStopStatic: naviStream=$naviStream savedStreamType=$savedStreamType savedVolume=$savedVolume")
            try {
                mp.setPlaybackParams(android.media.PlaybackParams().setSpeed(4.0f).setPitch(1.0f))
            } catch (_: Exception) {}
            val handler = Handler(Looper.getMainLooper())
            // The first step runs 30 ms from now, starting from full volume and dropping 0.2 per
            // step.
            handler.postDelayed(FadeOutStopStaticRunnable(1.0f, 0.2f, mp, naviStream, handler), 30)
        }

        /**
         * Fades the current player on a new thread and then releases it. Only the player is torn
         * down here; the amp hold, recording flag and saved volume are not touched.
         */
        fun fadeOutAndStopPlayer() {
            player?.let { mp ->
                try {
                    Thread {
                        var i = 10
                        while (i >= 0) {
                            // i runs from 10 down to 0, giving volumes 1.0, 0.9 … 0.0: eleven
                            // settings about 30 ms apart, roughly a third of a second.
                            val vol = i / 10.0f
                            try {
                                mp.setVolume(vol, vol)
                                Thread.sleep(30)
                            } catch (_: Exception) { break }
                            i--
                        }
                        try { mp.setOnCompletionListener(null) } catch (_: Exception) {}
                        try { mp.setOnErrorListener(null) } catch (_: Exception) {}
                        try { mp.stop() } catch (_: Exception) {}
                        try { mp.release() } catch (_: Exception) {}
                        player = null
                    }.start()
                } catch (_: Exception) {}
            }
        }

        /**
         * Stops the current player at once and clears the recording flag. It does not release the
         * amp hold, abandon focus or restore the navigation volume.
         */
        fun stopCurrentPlayerStatic() {
            try { player?.setVolume(0f, 0f) } catch (_: Exception) {}
            try { player?.setOnCompletionListener(null) } catch (_: Exception) {}
            try { player?.setOnErrorListener(null) } catch (_: Exception) {}
            try { player?.stop() } catch (_: Exception) {}
            try { player?.release() } catch (_: Exception) {}
            player = null
            recording = false
        }


        /**
         * Only the first value is kept: while globalSavedVolume is 0 or more, later calls are
         * ignored until a restore or clear resets it. For example, saving (3, 7) and then (3, 2)
         * keeps 7.
         */
        fun globalSaveVolume(streamType: Int, vol: Int) {
            synchronized(globalVolLock) {
                if (globalSavedVolume < 0) {
                    globalSavedStreamType = streamType
                    globalSavedVolume = vol
                }
            }
        }
        /**
         * The saved pair is taken and cleared under the lock before anything is set, so a second
         * call restores nothing. Values are applied only if a stream was saved, the volume is
         * above 0 and am is non-null. A null am still clears the pair.
         */
        fun globalRestoreVolume(am: AudioManager?) {
            synchronized(globalVolLock) {
                val st = globalSavedStreamType
                val sv = globalSavedVolume
                globalSavedStreamType = -1
                globalSavedVolume = -1
                if (st >= 0 && sv > 0 && am != null) {
                    try { am.setStreamVolume(st, sv, 0) } catch (_: Exception) {}
                }
            }
        }

        fun globalClearSaved() {
            synchronized(globalVolLock) {
                globalSavedStreamType = -1
                globalSavedVolume = -1
            }
        }

        /**
         * This is the single active MediaPlayer, shared by the service instance, the static stop
         * helpers and FadeOutStopStaticRunnable. isPlaying is just a null check on it.
         */
        internal var player: MediaPlayer? = null
        /**
         * The relay loop in startRealtimeWithRecord runs while this is true. Setting it false ends
         * the loop, which then tears down the record and track.
         */
        @Volatile
        private var realtimeSpeaking: Boolean = false

        fun isRealtimeSpeaking(): Boolean = realtimeSpeaking
        private var audioRecord: AudioRecord? = null
        /**
         * The drain thread in startRec reads while this is true.
         */
        internal var recording: Boolean = false
        /**
         * savedStreamType and savedVolume hold the navigation stream and volume saved by the first
         * muteNaviChannel. -1 means nothing is saved, which lets the next mute save again.
         */
        internal var savedStreamType: Int = -1
        internal var savedVolume: Int = -1
        private val globalVolLock = Any()
        /**
         * Used to run playOutside calls from onStartCommand's worker threads one at a time.
         */
        private val lock = Any()
        @Volatile
        private var globalSavedStreamType: Int = -1
        @Volatile
        private var globalSavedVolume: Int = -1
        /**
         * Set from the result of requestExtAudioFocus. abandonExtAudioFocus does nothing unless it
         * is true.
         */
        private var audioFocusHeld: Boolean = false

        fun isPlaying(): Boolean = player != null

        internal var serviceContext: Context? = null

        /**
         * LoudnessEnhancer target gain in millibels, from 0 to 10000. -1 means not loaded yet, so
         * getGainValue reads the config file on first use.
         */
        private var gainValue: Int = -1
        /**
         * RMS level, in 16-bit sample units, below which a realtime frame is zeroed. -1 means not
         * loaded yet.
         */
        private var noiseGateThreshold: Int = -1
        /**
         * The enhancer of the running play or relay, so setGainValue can change the gain while
         * audio is playing.
         */
        private var activeEnhancer: LoudnessEnhancer? = null

        fun setGainValue(value: Int, save: Boolean = true) {
            // Values are clamped before use, so 12000 becomes 10000 and -5 becomes 0. With save
            // false, only the in-memory value and the running enhancer change.
            gainValue = value.coerceIn(0, 10000)
            try { activeEnhancer?.setTargetGain(gainValue) } catch (_: Exception) {}
            if (save) writeGainToConfig(gainValue)
        }

        fun getGainValue(): Int {
            // If the file is missing, unreadable or has no gain key, this caches 0.
            if (gainValue < 0) gainValue = readGainFromConfig()
            return gainValue
        }

        fun setNoiseGateThreshold(value: Int, save: Boolean = true) {
            // The relay loop reads the threshold for every buffer, so a change takes effect on the
            // next frame.
            noiseGateThreshold = value.coerceIn(0, 7000)
            if (save) writeNoiseGateToConfig(noiseGateThreshold)
        }

        fun getNoiseGateThreshold(): Int {
            if (noiseGateThreshold < 0) noiseGateThreshold = readNoiseGateFromConfig()
            return noiseGateThreshold
        }

        /**
         * Reads, modifies and rewrites the shared JSON file so that other keys, such as gain, are
         * kept. A corrupt or missing file starts from an empty object, and any I/O error is
         * swallowed.
         */
        private fun writeNoiseGateToConfig(value: Int) {
            try {
                val f = File("/sdcard/ckzs_sounds/lock_config.json")
                f.parentFile?.mkdirs()
                val json = try { JSONObject(f.readText()) } catch (_: Exception) { JSONObject() }
                json.put("noise_gate", value)
                f.writeText(json.toString())
            } catch (_: Exception) {}
        }

        private fun readNoiseGateFromConfig(): Int {
            try {
                val f = File("/sdcard/ckzs_sounds/lock_config.json")
                if (f.exists()) {
                    val json = JSONObject(f.readText())
                    return json.optInt("noise_gate", 30)
                }
            } catch (_: Exception) {}
            // 30 is the default when the file is missing, unreadable or lacks the noise_gate key.
            return 30
        }

        private fun readGainFromConfig(): Int {
            try {
                val f = File("/sdcard/ckzs_sounds/lock_config.json")
                if (f.exists()) {
                    val json = JSONObject(f.readText())
                    return json.optInt("gain", 0)
                }
            } catch (_: Exception) {}
            return 0
        }

        /**
         * Follows the same read-modify-write as the noise gate writer, so the noise_gate key
         * survives a gain update.
         */
        private fun writeGainToConfig(value: Int) {
            try {
                val f = File("/sdcard/ckzs_sounds/lock_config.json")
                f.parentFile?.mkdirs()
                val json = if (f.exists()) {
                    try { JSONObject(f.readText()) } catch (_: Exception) { JSONObject() }
                } else {
                    JSONObject()
                }
                json.put("gain", value)
                f.writeText(json.toString())
            } catch (_: Exception) {}
        }

        /**
         * Builds a streaming AudioTrack on the given legacy stream, using STREAM_MUSIC when the
         * stream is negative. Any non-negative flags, content type or usage from NativeShield are
         * then written into the built attributes. Each override is attempted on its own, so one
         * failure leaves the others in place. If the build throws, a media/music track with the
         * same format is tried, and null means both attempts failed.
         */
        fun buildNaviAudioTrack(naviStream: Int, sampleRate: Int, channelMask: Int, encoding: Int, bufferSize: Int): AudioTrack? {
            L.d("OutsidePlay", "buildNaviAudioTrack: naviStream=$naviStream sr=$sampleRate ch=$channelMask enc=$encoding buf=$bufferSize")
            return try {
                val attrs = AudioAttributes.Builder()
                    .setLegacyStreamType(if (naviStream >= 0) naviStream else AudioManager.STREAM_MUSIC)
                    .build()
                try {
                    val shieldFlags = NativeShield.getAudioFlags()
                    if (shieldFlags >= 0) {
                        // AudioAttributes has no setters once built, so the private field is
                        // written by reflection on the already-built object.
                        val mFlagsField = AudioAttributes::class.java.getDeclaredField("mFlags")
                        mFlagsField.isAccessible = true
                        mFlagsField.setInt(attrs, shieldFlags)
                        L.d("OutsidePlay", "buildNaviAudioTrack: set flags=$shieldFlags")
                    }
                } catch (e: Exception) { L.w("OutsidePlay", "set flags failed: ${e.message}") }
                try {
                    val shieldContentType = NativeShield.getContentType()
                    if (shieldContentType >= 0) {
                        val mContentTypeField = AudioAttributes::class.java.getDeclaredField("mContentType")
                        mContentTypeField.isAccessible = true
                        mContentTypeField.setInt(attrs, shieldContentType)
                        L.d("OutsidePlay", "buildNaviAudioTrack: set contentType=$shieldContentType")
                    }
                } catch (e: Exception) { L.w("OutsidePlay", "set contentType failed: ${e.message}") }
                try {
                    val shieldUsage = NativeShield.getUsage()
                    if (shieldUsage >= 0) {
                        val mUsageField = AudioAttributes::class.java.getDeclaredField("mUsage")
                        mUsageField.isAccessible = true
                        mUsageField.setInt(attrs, shieldUsage)
                        L.d("OutsidePlay", "buildNaviAudioTrack: set usage=$shieldUsage")
                    }
                } catch (e: Exception) { L.w("OutsidePlay", "set usage failed: ${e.message}") }
                L.d("OutsidePlay", "buildNaviAudioTrack: creating with primary attrs...")
                AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(AudioFormat.Builder().setEncoding(encoding).setSampleRate(sampleRate).setChannelMask(channelMask).build())
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
            } catch (e: Exception) {
                L.w("OutsidePlay", "buildNaviAudioTrack primary failed: ${e.message}, trying fallback...")
                try {
                    // The fallback drops both the legacy stream and the NativeShield overrides and
                    // uses plain media usage.
                    val fallbackAttrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                    AudioTrack.Builder()
                        .setAudioAttributes(fallbackAttrs)
                        .setAudioFormat(AudioFormat.Builder().setEncoding(encoding).setSampleRate(sampleRate).setChannelMask(channelMask).build())
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build()
                } catch (e2: Exception) {
                    L.e("OutsidePlay", "buildNaviAudioTrack fallback also failed: ${e2.message}")
                    null
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stored in the companion so FadeOutStopStaticRunnable can get an AudioManager without a
        // service instance.
        serviceContext = applicationContext
        // Foreground status is entered before any command is read, so stop and realtime commands
        // also post the notification.
        startForeground(
            1,
            NotificationHelper.buildForeground(
                this,
                "outside_play",
                "Outside Play",
                "Outside Play",
                android.R.drawable.ic_media_play
            )
        )
        val command = intent?.getStringExtra("command")
        L.i(TAG, "onStartCommand: command=$command")
        if (command == "stopRealtime") {
            stopRealtimeSpeak()
            return START_NOT_STICKY
        }
        if (command == "startRealtime") {
            if (!LicenseManager.isPremiumFeatureAvailable(this)) {
                L.w("OutsidePlay", "startRealtime blocked: premium feature not available")
                return START_NOT_STICKY
            }
            // Runs on its own thread because startRealtimeSpeak sleeps, opens the microphone and
            // blocks on reflection calls.
            Thread { startRealtimeSpeak() }.start()
            return START_NOT_STICKY
        }

        val eventType = intent?.getStringExtra("event_type") ?: ""
        var file = intent?.getStringExtra("sound_file") ?: ""
        // The file is resolved in this order: the sound_file extra; else, for event_type lock or
        // unlock, the stored preference; else, only when there is no event type, the file extra.
        // An unknown event type such as "door" leaves the file empty and the service stops.
        if (file.isEmpty()) {
            if (eventType.isNotEmpty()) {
                val soundKey = when (eventType) {
                    "lock" -> "lock_sound_file"
                    "unlock" -> "unlock_sound_file"
                    else -> ""
                }
                if (soundKey.isNotEmpty()) {
                    try {
                        val prefs = getSharedPreferences("ckzs", Context.MODE_PRIVATE)
                        file = prefs.getString(soundKey, "") ?: ""
                    } catch (_: Exception) {}
                }
            } else {
                file = intent?.getStringExtra("file") ?: ""
            }
        }
        if (file.isEmpty()) {
            L.e(TAG, "onStartCommand: file is empty, eventType=$eventType")
            stopSelf()
            return START_NOT_STICKY
        }

        // -1 means no stream was requested, and resolveStreamType then uses the car profile's
        // stream.
        val streamType = intent?.getIntExtra("streamType", -1) ?: -1
        
        // 音量优先从SharedPreferences读取
        try {
            val prefs = getSharedPreferences("ckzs", Context.MODE_PRIVATE)
            // A stored gain of 0 or more takes precedence over the intent's value. If neither
            // source provides a gain, gainValue keeps whatever it held from earlier.
            val spGain = prefs.getInt("gain", -1)
            if (spGain >= 0) {
                gainValue = spGain.coerceIn(0, 10000)
                L.d(TAG, "onStartCommand: gain from SP=$spGain")
            } else {
                // fallback到Intent
                val gain = intent?.getIntExtra("gain", -1) ?: -1
                if (gain >= 0) {
                    gainValue = gain.coerceIn(0, 10000)
                    L.d(TAG, "onStartCommand: gain from intent=$gain")
                }
            }
        } catch (_: Exception) {
            val gain = intent?.getIntExtra("gain", -1) ?: -1
            if (gain >= 0) {
                gainValue = gain.coerceIn(0, 10000)
                L.d(TAG, "onStartCommand: gain from intent=$gain")
            }
        }
        
        // Relative names resolve under the sounds folder, so "horn.mp3" becomes
        // "/sdcard/ckzs_sounds/horn.mp3".
        val filePath = if (file.startsWith("/")) file else "/sdcard/ckzs_sounds/$file"

        if (!File(filePath).exists()) {
            L.e(TAG, "onStartCommand: file not found: $filePath")
            stopSelf()
            return START_NOT_STICKY
        }

        L.d(TAG, "onStartCommand: playing $filePath, streamType=$streamType, gain=$gainValue")

        // The previous player is silenced here on the calling thread, so it goes quiet at once
        // rather than after the worker gets the lock.
        if (player != null) {
            L.d(TAG, "onStartCommand: stopping previous player first")
            // 如果文件名包含"stop_mute"，用静音+替换方式停止
            if (file.contains("stop_mute")) {
                // muteReplaceCurrentPlayer leaves mic capture running, whereas stopCurrentPlayer
                // also stops it.
                muteReplaceCurrentPlayer()
            } else {
                stopCurrentPlayer()
            }
        }

        // Plays run one at a time, so a play that starts while another is still preparing stops
        // that one instead of leaving it playing unseen.
        Thread {
            synchronized(lock) { playOutside(filePath, streamType) }
        }.start()

        return START_NOT_STICKY
    }

    /**
     * Runs on a worker thread under lock. The sequence is: stop any leftover player, mute
     * navigation (saving its level only the first time), request focus, acquire the amp, then
     * prepare and start a new player. Completion, error and the outer catch each release the amp
     * and start delayedRestoreNaviVolume, which also abandons focus.
     */
    private fun playOutside(path: String, intentStreamType: Int = -1) {
        currentPlayingFile = File(path).name
        try {
            // 解析用户选择的射频通道
            val userStreamType = resolveStreamType(intentStreamType)
            
            L.d("OutsidePlay", "playOutside: path=$path userStreamType=$userStreamType")

            // Catches a player published by a play that held the lock while onStartCommand ran its
            // own stop.
            stopCurrentPlayer()
            muteNaviChannel()
            requestExtAudioFocus(userStreamType)

            // 引用计数放大器管理
            ExteriorAmpController.acquireAmp()
            L.d("OutsidePlay", "playOutside: ampRefCount=${ExteriorAmpController.ampRefCount}")

            L.d("OutsidePlay", "playOutside: mic skipped (no mic needed for file playback)")

            val mp = MediaPlayer()

            val attrs = buildNaviAudioAttributes(userStreamType)
            L.d("OutsidePlay", "playOutside: attrs usage=${attrs.usage}, contentType=${attrs.contentType} gain=$gainValue")
            mp.setAudioAttributes(attrs)
            mp.setDataSource(path)

            // LoudnessEnhancer：音量增益
            var enhancer: LoudnessEnhancer? = null
            try {
                // The enhancer attaches to the player's audio session. If it cannot be created,
                // playback continues without extra gain.
                enhancer = LoudnessEnhancer(mp.audioSessionId)
                enhancer.enabled = true
                enhancer.setTargetGain(gainValue)
                activeEnhancer = enhancer
                L.d("OutsidePlay", "playOutside: LoudnessEnhancer gain=$gainValue")
            } catch (e: Exception) {
                enhancer = null
                activeEnhancer = null
                L.w("OutsidePlay", "playOutside: LoudnessEnhancer FAIL: ${e.message}")
            }

            // Undoes the whole play: reports the finished file, frees the enhancer and player,
            // stops mic capture, releases the amp, schedules the volume restore with a focus
            // abandon, and stops the service.
            mp.setOnCompletionListener { mpInstance ->
                L.d("OutsidePlay", "playOutside: onCompletion")
                val completedFile = currentPlayingFile
                currentPlayingFile = null
                if (completedFile != null) {
                    TriggerEvaluator.notifyPlaybackCompleted(completedFile)
                }
                try { enhancer?.enabled = false; enhancer?.release() } catch (_: Exception) {}
                activeEnhancer = null
                mpInstance.release()
                player = null
                stopMicRecording()
                ExteriorAmpController.releaseAmp()
                delayedRestoreNaviVolume(abandonFocus = true, streamType = userStreamType)
                stopSelf()
            }

            mp.setOnErrorListener { mpInstance, what, extra ->
                L.e("OutsidePlay", "playOutside: onError")
                try { enhancer?.enabled = false; enhancer?.release() } catch (_: Exception) {}
                activeEnhancer = null
                mpInstance.release()
                player = null
                stopMicRecording()
                ExteriorAmpController.releaseAmp()
                delayedRestoreNaviVolume(abandonFocus = true, streamType = userStreamType)
                stopSelf()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }

            try {
                // prepare is synchronous, which is acceptable here only because this runs off the
                // main thread.
                mp.prepare()
                mp.start()
            } catch (e: Exception) {
                // The player is released before rethrowing so the outer catch can do the amp,
                // focus and volume cleanup. player does not yet refer to this instance at that
                // point.
                try { enhancer?.release() } catch (_: Exception) {}
                activeEnhancer = null
                mp.release()
                throw e
            }
            // The player is published only after start succeeds, so isPlaying stays false while
            // the file is preparing.
            player = mp
            L.d("OutsidePlay", "playOutside: started successfully on channel $userStreamType")

        } catch (e: Exception) {
            L.e("OutsidePlay", "playOutside FAIL: ${e.javaClass.simpleName}: ${e.message}", e)
            stopMicRecording()
            ExteriorAmpController.releaseAmp()
            // userStreamType is declared inside the try, so the profile's stream is used for the
            // focus release here.
            delayedRestoreNaviVolume(abandonFocus = true, streamType = CarProfile.streamType)
            try { player?.release() } catch (_: Exception) {}
            player = null
            stopSelf()
        }
    }
    private var naviWasMuted = false

    /**
     * Uses the stream-based request with no listener, asking for transient focus that lets others
     * duck. Focus is marked as held only on a granted result.
     */
    private fun requestExtAudioFocus(streamType: Int) {
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            @Suppress("DEPRECATION")
            val result = am.requestAudioFocus(
                null as AudioManager.OnAudioFocusChangeListener?,
                streamType,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            )
            audioFocusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            L.d("OutsidePlay", "requestExtAudioFocus: streamType=$streamType result=$result focusHeld=$audioFocusHeld")
        } catch (e: Exception) {
            L.w("OutsidePlay", "requestExtAudioFocus FAIL: ${e.message}")
        }
    }

    private fun abandonExtAudioFocus(streamType: Int) {
        try {
            if (audioFocusHeld) {
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Abandoning with a null listener matches the null listener passed when
                // requesting.
                am.abandonAudioFocus(null)
                audioFocusHeld = false
                L.d("OutsidePlay", "abandonExtAudioFocus: streamType=$streamType")
            }
        } catch (e: Exception) {
            L.w("OutsidePlay", "abandonExtAudioFocus FAIL: ${e.message}")
        }
    }

    /**
     * A non-negative intent value wins, so 3 gives 3. Otherwise the car profile's stream is
     * returned, and it may itself be negative, which buildNaviAudioAttributes handles by using
     * media usage.
     */
    private fun resolveStreamType(intentStreamType: Int): Int {
        if (intentStreamType >= 0) {
            L.d(TAG, "resolveStreamType: using intent=$intentStreamType")
            return intentStreamType
        }
        val st = CarProfile.streamType
        return st
    }

    /**
     * 播完后延迟恢复导航音量：
     * 1. 先释放外放音频焦点，再等待 200ms
     * 2. 如果期间没有新的播放（isPlaying()==false），把导航音量恢复到保存值（无效时用 3）
     */
    private fun delayedRestoreNaviVolume(abandonFocus: Boolean = false, streamType: Int = -1) {
        // The values are snapshotted here because the worker clears the shared fields after its
        // 200 ms wait unless a new play is running.
        val saveStreamType = savedStreamType
        val saveVolume = savedVolume
        Log.e("OutsidePlay", "delayedRestoreNaviVolume: sType=$saveStreamType sVol=$saveVolume abandonFocus=$abandonFocus")
        // The worker runs as a daemon thread, so it does not keep the process alive during its 200
        // ms wait.
        Thread {
            // 先abandonFocus释放音频焦点，让原通道获得焦点
            if (abandonFocus && streamType >= 0) {
                try { abandonExtAudioFocus(streamType) } catch (_: Exception) {}
            }
            // 等待切换完成
            try { Thread.sleep(200) } catch (_: InterruptedException) {}
            
            // 没有新的播放时恢复导航音量
            if (!isPlaying() && saveStreamType >= 0) {
                try {
                    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val maxVol = am.getStreamMaxVolume(saveStreamType)
                    val preVol = am.getStreamVolume(saveStreamType)
                    // Restore to the saved volume
                    val restoreVol = if (saveVolume > 0 && saveVolume < maxVol) saveVolume else 3
                    am.setStreamVolume(saveStreamType, restoreVol, 0)
                    Log.e("OutsidePlay", "delayedRestoreNaviVolume: restored from $preVol to $restoreVol (sVol=$saveVolume maxVol=$maxVol)")
                } catch (e: Exception) { Log.e("OutsidePlay", "delayedRestoreNaviVolume FAIL: ${e.message}") }
            } else if (isPlaying()) {
                Log.e("OutsidePlay", "delayedRestoreNaviVolume: isPlaying=true, skip restore")
                // The saved level stays for the new play, whose finish restores it.
                return@Thread
            }
            // These are cleared unless a new play is running (see above).
            savedStreamType = -1
            savedVolume = -1
            naviWasMuted = false
        }.apply { name = "DelayedUnmute"; isDaemon = true }.start()
    }

    private fun restoreVolume() {
    }

    /**
     * Saves the navigation level only when nothing is saved yet, so back-to-back plays keep the
     * original level instead of the muted 0. A reading of 0 or the maximum is retried once after
     * 200 ms. If it is still 0 or the maximum, 3 is saved and the global copy is not updated. The
     * stream is then set to 0.
     */
    private fun muteNaviChannel() {
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val naviStream = CarProfile.streamType
            if (naviStream >= 0) {
                val saved = savedStreamType
                // 仅在首次静音时保存原音量
                if (saved < 0) {
                    savedStreamType = naviStream
                    val maxVol = am.getStreamMaxVolume(naviStream)
                    val curVol = am.getStreamVolume(naviStream)
                    // 重试读取实际音量，避免读到0或最大音量
                    var readVol = curVol
                    repeat(1) {
                        if (readVol == 0 || readVol == maxVol) {
                            try { Thread.sleep(200) } catch (_: Exception) {}
                            readVol = am.getStreamVolume(naviStream)
                        }
                    }
                    if (readVol > 0 && readVol < maxVol) {
                        savedVolume = readVol
                        naviWasMuted = true
                        globalSaveVolume(naviStream, readVol)
                    } else {
                        savedVolume = 3  // fallback
                        naviWasMuted = true
                    }
                    Log.e("OutsidePlay", "muteNaviChannel: naviStream=$naviStream savedVol=$savedVolume (first mute)")
                    // savedVolume is at least 1 in both branches above, so the stream is set to 0
                    // on every first mute.
                    if (savedVolume > 0) am.setStreamVolume(naviStream, 0, 0)
                } else {
                    Log.e("OutsidePlay", "muteNaviChannel: already muted, savedStreamType=$saved savedVol=$savedVolume")
                }
            }
        } catch (e: Exception) { L.w(TAG, "muteNaviChannel FAIL: ${e.message}") }
    }

    /**
     * Restores the saved level at once using the same rule as the delayed restore: out-of-range
     * values become 3. The saved fields are not cleared here.
     */
    private fun unmuteNaviChannel() {
        try {
            val saved = savedStreamType
            if (saved >= 0) {
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val maxVol = am.getStreamMaxVolume(saved)
                // 保存的值合理（>0 且 < maxVol）才使用，否则恢复到 3
                val restoreVol = if (savedVolume > 0 && savedVolume < maxVol) savedVolume else 3
                am.setStreamVolume(saved, restoreVol, 0)
                Log.e("OutsidePlay", "unmuteNaviChannel: restored stream=$saved vol=$restoreVol (saved=$savedVolume max=$maxVol)")
            }
        } catch (e: Exception) { Log.e("OutsidePlay", "unmuteNaviChannel FAIL: ${e.message}") }
    }

    private fun setNaviMaxVolume() {
    }

    /**
     * A negative stream gives media/music usage; otherwise the legacy stream is set. Only for
     * stream 15 are NativeShield's non-negative flags, content type and usage written into the
     * built object. Other streams keep what the builder produced.
     */
    private fun buildNaviAudioAttributes(streamType: Int): AudioAttributes {
        val builder = AudioAttributes.Builder()
        try {
            if (streamType >= 0) {
                builder.setLegacyStreamType(streamType)
            } else {
                L.w(TAG, "buildNaviAudioAttributes: streamType=$streamType, fallback to USAGE_MEDIA")
                builder.setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            }
        } catch (e: Exception) {
            builder.setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        }
        val attrs = builder.build()

        if (streamType == 15) {
            try {
                val shieldFlags = NativeShield.getAudioFlags()
                if (shieldFlags >= 0) {
                    val f = android.media.AudioAttributes::class.java.getDeclaredField("mFlags")
                    f.isAccessible = true
                    f.setInt(attrs, shieldFlags)
                }
            } catch (e: Exception) { L.w(TAG, "buildNaviAudioAttributes: set mFlags FAIL: ${e.message}") }
            try {
                val shieldCT = NativeShield.getContentType()
                if (shieldCT >= 0) {
                    val f = android.media.AudioAttributes::class.java.getDeclaredField("mContentType")
                    f.isAccessible = true
                    f.setInt(attrs, shieldCT)
                }
            } catch (e: Exception) { L.w(TAG, "buildNaviAudioAttributes: set mContentType FAIL: ${e.message}") }
            try {
                val shieldUsage = NativeShield.getUsage()
                if (shieldUsage >= 0) {
                    val f = android.media.AudioAttributes::class.java.getDeclaredField("mUsage")
                    f.isAccessible = true
                    f.setInt(attrs, shieldUsage)
                }
            } catch (e: Exception) { L.w(TAG, "buildNaviAudioAttributes: set mUsage FAIL: ${e.message}") }
        } else {
            L.d(TAG, "buildNaviAudioAttributes: non-navi channel $streamType, skip BYD flags/usage override")
        }

        return attrs
    }

    private var realtimeAudioRecord: AudioRecord? = null
    private var realtimeAudioTrack: AudioTrack? = null

    /**
     * Runs on a worker thread. If a relay is already running, this only rebroadcasts the speaking
     * state. Otherwise it shows the overlay, stops any file play, mutes navigation and takes
     * focus, then through reflection requests focus for stream 15, unmutes it, pins volume control
     * to it and raises it to its maximum. Each reflective step fails independently.
     */
    private fun startRealtimeSpeak() {
        // 导航通道
        val naviStream = 15

        if (realtimeSpeaking) {
            broadcastRealtimeState(true)
            return
        }
        L.i(TAG, "startRealtimeSpeak: showing overlay")
        showRealtimeOverlay()

        var record: AudioRecord? = null
        try {
            stopCurrentPlayer()
            val userStreamType = resolveStreamType(-1)
            muteNaviChannel()
            requestExtAudioFocus(userStreamType)

            // ==========================================
            // 通过多种反射方法解除导航通道静音并拉满音量
            // ==========================================
            var audioChannelInitialized = false
            var initException: Exception? = null
            try {
                // 1. 通过反射把导航流（15）音量设为最大
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val clazz = am.javaClass
                
                // A. 请求导航流的音频焦点（使用找到的第一个 requestAudioFocus 重载）
                try {
                    val methods = clazz.declaredMethods
                    for (m in methods) {
                        // Only the first requestAudioFocus overload with two or more parameters is
                        // tried, and the loop breaks after it whether or not the invoke succeeded.
                        // An overload with four or more parameters is matched but not invoked.
                        if (m.name == "requestAudioFocus" && m.parameterTypes.size >= 2) {
                            try {
                                m.isAccessible = true
                                if (m.parameterTypes.size == 2) {
                                    m.invoke(am, naviStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                } else if (m.parameterTypes.size == 3) {
                                    m.invoke(am, null, naviStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                }
                            } catch (e: Exception) {}
                            break
                        }
                    }
                } catch (e: Exception) {}
                
                // B. 取消静音并把音量控制固定到导航流
                try {
                    val setStreamMuteM = clazz.getDeclaredMethod("setStreamMute", Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
                    setStreamMuteM.isAccessible = true
                    setStreamMuteM.invoke(am, naviStream, false)
                } catch (e: Exception) {}
                
                try {
                    val setForceVolM = clazz.getDeclaredMethod("setForceVolumeControlStream", Int::class.javaPrimitiveType)
                    setForceVolM.isAccessible = true
                    setForceVolM.invoke(am, naviStream)
                } catch (e: Exception) {}
                
                try {
                    val maxVolM = clazz.getMethod("getStreamMaxVolume", Int::class.javaPrimitiveType)
                    // 15 is used as the maximum if the reflective call does not return an Int.
                    val maxVol = maxVolM.invoke(am, naviStream) as? Int ?: 15
                    val setVolM2 = clazz.getMethod("setStreamVolume", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                    setVolM2.invoke(am, naviStream, maxVol, 0)
                } catch (e: Exception) {}
                
                // This is reached whenever the outer try gets this far, because every inner step
                // catches its own failure.
                audioChannelInitialized = true
                L.i(TAG, "startRealtimeSpeak: audio channel init done")
            } catch (e: Exception) {
                initException = e
            }

            // 初始化失败只记录日志，继续后续流程
            if (!audioChannelInitialized) {
                L.w(TAG, "startRealtimeSpeak: audio channel init fail: ${initException?.message}")
            }
            try { Thread.sleep(300) } catch (_: Exception) {}

            ExteriorAmpController.acquireAmp()
            var recordSr = 16000
            var recordCh = android.media.AudioFormat.CHANNEL_IN_MONO
            val audioSources = intArrayOf(
                android.media.MediaRecorder.AudioSource.CAMCORDER,
                android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION
            )
            val channelConfigs = intArrayOf(
                android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.CHANNEL_IN_STEREO
            )
            val srs = intArrayOf(16000, 8000, 48000)

            // Search order: sample rate 16000, then 8000, then 48000; within each, mono before
            // stereo; within each, CAMCORDER before VOICE_COMMUNICATION. The break below leaves
            // only the innermost loop, and the null checks here end the outer loops. For example,
            // if 16 kHz mono CAMCORDER fails but 16 kHz mono VOICE_COMMUNICATION initialises, the
            // latter is used.
            for (sr in srs) {
                if (record != null) break
                for (ch in channelConfigs) {
                    if (record != null) break
                    for (src in audioSources) {
                        val bufSize = android.media.AudioRecord.getMinBufferSize(sr, ch, android.media.AudioFormat.ENCODING_PCM_16BIT)
                        if (bufSize > 0) {
                            // 用4倍最小buffer
                            val rec = android.media.AudioRecord(src, sr, ch, android.media.AudioFormat.ENCODING_PCM_16BIT, bufSize * 4)
                            if (rec.state == android.media.AudioRecord.STATE_INITIALIZED) {
                                record = rec
                                recordSr = sr
                                recordCh = if (ch == android.media.AudioFormat.CHANNEL_IN_STEREO) android.media.AudioFormat.CHANNEL_IN_STEREO else android.media.AudioFormat.CHANNEL_IN_MONO
                                L.d(TAG, "startRealtimeSpeak: src=$src sr=$sr ch=$ch OK")
                                break
                            }
                            // A record that did not initialise is released before the next
                            // combination is tried.
                            rec.release()
                        }
                    }
                }
            }
            // With no usable mic, the overlay is hidden, the amp released and the volume restored.
            // realtimeSpeaking stays false.
            if (record == null) {
                hideRealtimeOverlay()
                ExteriorAmpController.releaseAmp()
                delayedRestoreNaviVolume(abandonFocus = true, streamType = userStreamType)
                return
            }

            // 在 AudioRecord 上启用 AcousticEchoCanceler
            var aec: android.media.audiofx.AcousticEchoCanceler? = null
            try {
                if (android.media.audiofx.AcousticEchoCanceler.isAvailable()) {
                    aec = android.media.audiofx.AcousticEchoCanceler.create(record.audioSessionId)
                    aec?.enabled = true
                    L.i(TAG, "startRealtimeSpeak: AEC enabled sessionId=${record.audioSessionId}")
                } else {
                    L.w(TAG, "startRealtimeSpeak: AEC not available on this device")
                }
            } catch (e: Exception) {
                L.w(TAG, "startRealtimeSpeak: AEC create fail: ${e.message}")
                aec = null
            }

            val recorder = record  // non-null
            // The output channel layout mirrors the chosen input, so stereo capture plays as
            // stereo.
            val channelConfig = if (recordCh == android.media.AudioFormat.CHANNEL_IN_STEREO)
                android.media.AudioFormat.CHANNEL_OUT_STEREO else android.media.AudioFormat.CHANNEL_OUT_MONO
            val minBufSize = android.media.AudioRecord.getMinBufferSize(recordSr, recordCh, android.media.AudioFormat.ENCODING_PCM_16BIT)
            // The minimum buffer is queried again for the chosen format, and 1024 is used if that
            // query fails.
            val trackBufSize = if (minBufSize > 0) minBufSize else 1024
            startRealtimeWithRecord(recorder, recordSr, channelConfig, android.media.AudioFormat.ENCODING_PCM_16BIT, trackBufSize, aec)
        } catch (e: Exception) {
            try { record?.release() } catch (_: Exception) {}
            hideRealtimeOverlay()
            ExteriorAmpController.releaseAmp()
            delayedRestoreNaviVolume(abandonFocus = true, streamType = CarProfile.streamType)
        }
    }

    /**
     * Builds the output track on the profile's stream with four times bufSize and caps the
     * enhancer gain at 3000, so 5000 becomes 3000 and 1200 stays 1200. Four buffers of silence are
     * written before play, then the record starts, the track plays and the speaking state is
     * broadcast. A loop thread copies mic frames to the track until realtimeSpeaking turns false
     * or a call throws, then tears everything down and restores the navigation volume.
     */
    private fun startRealtimeWithRecord(record: AudioRecord, sr: Int, channelConfig: Int, encoding: Int, bufSize: Int, aec: android.media.audiofx.AcousticEchoCanceler?) {
        val naviStream = CarProfile.streamType
        val attrs = buildNaviAudioAttributes(naviStream)
        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(AudioFormat.Builder().setEncoding(encoding).setSampleRate(sr).setChannelMask(channelConfig).build())
            .setBufferSizeInBytes(bufSize * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // 确保输出音量拉满
        track.setVolume(android.media.AudioTrack.getMaxVolume())

        // 音量增益，上限 3000
        var enhancer: LoudnessEnhancer? = null
        val realtimeGain = gainValue.coerceAtMost(3000)
        try {
            enhancer = LoudnessEnhancer(track.audioSessionId)
            enhancer.setTargetGain(realtimeGain)
            enhancer.enabled = true
            activeEnhancer = enhancer
        } catch (e: Exception) {
            enhancer = null
            activeEnhancer = null
        }

        // 预热：写入静音帧，让音频管道提前初始化
        val warmupBuf = ShortArray(bufSize / 2) { 0 }
        repeat(4) { track.write(warmupBuf, 0, warmupBuf.size) }

        // 预热完成再开始录音
        record.startRecording()
        track.play()
        realtimeAudioRecord = record
        realtimeAudioTrack = track
        realtimeSpeaking = true
        broadcastRealtimeState(true)
        Thread {
            val buf = ShortArray(bufSize / 2)
            val enh = enhancer
            while (realtimeSpeaking) {
                try {
                    // The threshold is read on every pass, so changing it takes effect while
                    // speaking.
                    val ng = getNoiseGateThreshold()
                    val n = record.read(buf, 0, buf.size)
                    if (n > 0) {
                        // 噪声门：计算 RMS，低于阈值置零
                        var sum = 0L
                        // The sum is kept in a Long so squared samples cannot overflow. For
                        // example, samples 30 and -40 give 2500/2 = 1250 and an RMS of about 35.4.
                        // That frame passes the default threshold of 30 but is zeroed at a
                        // threshold of 40.
                        for (i in 0 until n) { sum += buf[i].toLong() * buf[i] }
                        val rms = if (n > 0) Math.sqrt(sum.toDouble() / n) else 0.0
                        if (rms < ng) {
                            for (i in 0 until n) buf[i] = 0
                        }
                        // Only the n shorts actually read are written, so short reads do not
                        // replay stale data.
                        track.write(buf, 0, n)
                    }
                } catch (e: Exception) { break }
            }
            try { enh?.enabled = false; enh?.release() } catch (_: Exception) {}
            activeEnhancer = null
            try { aec?.release() } catch (_: Exception) {}
            try {
                record.stop()
                record.release()
            } catch (_: Exception) {}
            // 关闭时渐减音量减少爆破声
            try {
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    var v = 1.0f
                    while (v > 0f) {
                        v -= 0.2f
                        track.setVolume(if (v < 0f) 0f else v)
                        Thread.sleep(30)
                    }
                }
            } catch (_: Exception) {}
            try { track.stop() } catch (_: Exception) {}
            try { track.flush() } catch (_: Exception) {}
            try { track.release() } catch (_: Exception) {}
            // A short pause after the track is released, before the amp hold is dropped.
            try { Thread.sleep(50) } catch (_: Exception) {}
            realtimeAudioRecord = null
            realtimeAudioTrack = null
            ExteriorAmpController.releaseAmp()
            delayedRestoreNaviVolume(abandonFocus = true, streamType = CarProfile.streamType)
        }.start()
    }

    /**
     * Opens the first record that initialises, trying 16 kHz before 48 kHz, mono before stereo and
     * CAMCORDER before VOICE_RECOGNITION, with twice the minimum buffer. It is handed to startRec.
     * Returns false when none opens or anything throws.
     */
    private fun startMicRecording(): Boolean {
        try {
            val sources = intArrayOf(
                android.media.MediaRecorder.AudioSource.CAMCORDER,
                android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION
            )
            val channels = intArrayOf(
                android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.CHANNEL_IN_STEREO
            )
            val srs = intArrayOf(16000, 48000)
            for (sr in srs) {
                for (ch in channels) {
                    for (src in sources) {
                        val ms = android.media.AudioRecord.getMinBufferSize(sr, ch, android.media.AudioFormat.ENCODING_PCM_16BIT)
                        if (ms > 0) {
                            val rec = android.media.AudioRecord(src, sr, ch, android.media.AudioFormat.ENCODING_PCM_16BIT, ms * 2)
                            if (rec.state == android.media.AudioRecord.STATE_INITIALIZED) {
                                return startRec(rec)
                            }
                            rec.release()
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        return false
    }

    private fun broadcastRealtimeState(speaking: Boolean) {
        try {
            val intent = Intent("com.fenvevia.ckzs.ACTION_REALTIME_STATE")
            intent.putExtra("speaking", speaking)
            sendBroadcast(intent)
        } catch (_: Exception) {}
    }

    private fun stopRealtimeSpeak() {
        // When no relay is running, only the state is broadcast, so listeners still learn that
        // speaking is off.
        if (!realtimeSpeaking) {
            broadcastRealtimeState(false)
            return
        }
        // Clearing the flag is enough to stop the relay thread; on its next pass it leaves the
        // loop and does the record, track, amp and volume cleanup itself.
        realtimeSpeaking = false
        try { activeEnhancer?.release() } catch (_: Exception) {}
        activeEnhancer = null
        hideRealtimeOverlay()
        broadcastRealtimeState(false)
    }

    private var realtimeOverlayView: View? = null

    /**
     * Adds a 48 dp draggable mic icon over other apps, on the main thread. It does nothing without
     * overlay permission or when a view is already shown. The position comes from the overlay_x
     * and overlay_y preferences, defaulting to 16 dp from the right edge and 100 dp from the top.
     */
    private fun showRealtimeOverlay() {
        try {
            if (realtimeOverlayView != null) return
            val imgRes = android.R.drawable.ic_btn_speak_now
            if (!Settings.canDrawOverlays(this)) return
            Handler(Looper.getMainLooper()).post {
                try {
                    // Checked again on the main thread because two posts can be queued before
                    // either one adds the view.
                    if (realtimeOverlayView != null) return@post
                    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val view = FrameLayout(this)
                    val img = ImageView(this)
                    img.setImageResource(imgRes)
                    img.setColorFilter(Color.parseColor("#4CAF50"))
                    img.setPadding(12, 12, 12, 12)
                    view.setBackgroundColor(0xCC000000.toInt())
                    view.addView(img)
                    val size = (48 * resources.displayMetrics.density).toInt()
                    @Suppress("DEPRECATION")
                    val params = WindowManager.LayoutParams(
                        size, size,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT
                    ).apply {
                        gravity = Gravity.TOP or Gravity.START
                        val prefs = getSharedPreferences("ckzs", MODE_PRIVATE)
                        x = prefs.getInt("overlay_x", resources.displayMetrics.widthPixels - size - (16 * resources.displayMetrics.density).toInt())
                        y = prefs.getInt("overlay_y", (100 * resources.displayMetrics.density).toInt())
                    }
                    var downX = 0f
                    var downY = 0f
                    var isDragging = false
                    view.setOnTouchListener { _, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                downX = event.rawX
                                downY = event.rawY
                                isDragging = false
                            }
                            MotionEvent.ACTION_MOVE -> {
                                val dx = event.rawX - downX
                                val dy = event.rawY - downY
                                // A drag starts only after a move of more than 10 px, compared as
                                // a squared distance over 100. For example, 6 px right and 8 px
                                // down is exactly 100, which is not yet a drag.
                                if (!isDragging && (dx * dx + dy * dy) > 100) isDragging = true
                                if (isDragging) {
                                    params.x += dx.toInt()
                                    params.y += dy.toInt()
                                    wm.updateViewLayout(view, params)
                                    // The reference point moves with each step, so every update
                                    // applies only the movement since the last event.
                                    downX = event.rawX
                                    downY = event.rawY
                                }
                            }
                            MotionEvent.ACTION_UP -> {
                                if (isDragging) {
                                    // The position is saved only after a real drag, and commit
                                    // writes it synchronously.
                                    getSharedPreferences("ckzs", MODE_PRIVATE).edit()
                                        .putInt("overlay_x", params.x).putInt("overlay_y", params.y).commit()
                                }
                            }
                        }
                        true
                    }
                    wm.addView(view, params)
                    realtimeOverlayView = view
                } catch (e: Exception) { L.e("OutsidePlay", "showRealtimeOverlay post err: ${e.message}") }
            }
        } catch (e: Exception) { L.e("OutsidePlay", "showRealtimeOverlay err: ${e.message}") }
    }

    private fun hideRealtimeOverlay() {
        try {
            val view = realtimeOverlayView ?: return
            // The field is cleared at once so a second call does nothing, and the removal is
            // posted to the main thread where the view was added.
            realtimeOverlayView = null
            Handler(Looper.getMainLooper()).post {
                try {
                    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    wm.removeView(view)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {
            realtimeOverlayView = null
        }
    }

    /**
     * Starts capture and drains it into a scratch buffer on a thread until recording turns false.
     * The audio read there is discarded.
     */
    private fun startRec(rec: AudioRecord): Boolean {
        rec.startRecording()
        audioRecord = rec
        recording = true

        Thread {
            val buf = ShortArray(640)
            while (recording) {
                try {
                    rec.read(buf, 0, buf.size)
                } catch (_: Exception) { break }
            }
            try { rec.stop() } catch (_: Exception) {}
            rec.release()
            audioRecord = null
        }.start()

        return true
    }

    /**
     * A throw partway through skips the remaining steps for that player, but player is still
     * cleared and mic capture stopped. Focus and the navigation volume are left alone here.
     */
    private fun stopCurrentPlayer() {
        try {
            player?.let { mp ->
                // The listeners are detached below, so the amp hold that their handlers would
                // release is released here.
                ExteriorAmpController.releaseAmp()
                mp.setVolume(0f, 0f)
                mp.setOnCompletionListener(null)
                mp.setOnErrorListener(null)
                mp.stop()
                mp.release()
            }
        } catch (_: Exception) {}
        player = null
        stopMicRecording()
    }

    private fun fadeOutStopPlayer() {
        // With no player, only mic capture is stopped.
        val mp = player ?: run { stopMicRecording(); return }
        try {
            mp.setPlaybackParams(android.media.PlaybackParams().setSpeed(4.0f).setPitch(1.0f))
        } catch (_: Exception) {}
        Thread {
            var vol = 1.0f
            val step = 0.2f
            while (vol > 0f) {
                vol -= step
                try { mp.setVolume(vol, vol) } catch (_: Exception) {}
                try { Thread.sleep(30) } catch (_: Exception) {}
            }
            try { mp.setVolume(0f, 0f) } catch (_: Exception) {}
            try { mp.setOnCompletionListener(null) } catch (_: Exception) {}
            try { mp.setOnErrorListener(null) } catch (_: Exception) {}
            try { mp.stop() } catch (_: Exception) {}
            try { mp.release() } catch (_: Exception) {}
            player = null
            stopMicRecording()
            ExteriorAmpController.releaseAmp()
            // savedStreamType is passed as the focus stream, so a value of -1 skips the abandon
            // inside delayedRestoreNaviVolume.
            delayedRestoreNaviVolume(abandonFocus = true, streamType = savedStreamType)
        }.start()
    }

    private fun stopMicRecording() {
        // The flag is cleared first so the drain thread leaves its loop while the record is
        // stopped and released here.
        recording = false
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears both loop flags so the capture and relay threads leave their loops. Then the
        // player is stopped, the realtime record and track are released, one amp hold is dropped
        // and the delayed volume restore is scheduled.
        recording = false
        realtimeSpeaking = false
        hideRealtimeOverlay()
        stopCurrentPlayer()
        try { realtimeAudioRecord?.release() } catch (_: Exception) {}
        try { realtimeAudioTrack?.release() } catch (_: Exception) {}
        realtimeAudioRecord = null
        realtimeAudioTrack = null
        try { ExteriorAmpController.releaseAmp() } catch (_: Exception) {}
        delayedRestoreNaviVolume(abandonFocus = true, streamType = CarProfile.streamType)
    }
}
