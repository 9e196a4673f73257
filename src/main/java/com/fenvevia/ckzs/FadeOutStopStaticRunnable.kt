/*
 * Fades out and tears down the shared MediaPlayer in OutsidePlayService's companion, one step per
 * run. Each run lowers the volume by step and reposts itself on the handler 30 ms later until the
 * volume reaches zero. At zero it releases the player, clears the shared player, recording and
 * saved-volume fields, and drops one amp hold. When naviStream is valid, a thread then waits one
 * second and, only if nothing new is playing, sets that stream's volume. With vol 1.0 and step 0.2
 * the volume goes 0.8, 0.6, 0.4, 0.2 and reaches about zero after roughly five steps.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log

internal class FadeOutStopStaticRunnable(
    private var vol: Float,
    private val step: Float,
    private val mp: MediaPlayer,
    private val naviStream: Int,
    private val handler: Handler
) : Runnable {

    override fun run() {
        // The volume is checked after subtracting, so the last step never sets a partial volume.
        // It goes straight to teardown instead.
        vol -= step
        if (vol <= 0f) {
            try { mp.setVolume(0f, 0f) } catch (_: Exception) {}
            try { mp.setOnCompletionListener(null) } catch (_: Exception) {}
            try { mp.setOnErrorListener(null) } catch (_: Exception) {}
            try { mp.stop() } catch (_: Exception) {}
            try { mp.release() } catch (_: Exception) {}
            // Resetting savedStreamType and savedVolume to -1 lets the next play's muteNaviChannel
            // save a fresh navigation volume instead of keeping this one.
            OutsidePlayService.player = null
            OutsidePlayService.recording = false
            ExteriorAmpController.releaseAmp()
            OutsidePlayService.savedStreamType = -1
            OutsidePlayService.savedVolume = -1
            if (naviStream >= 0) {
                Thread {
                    // The one-second wait gives a new play time to set the shared player.
                    // isPlaying only checks that field, so a new play makes this thread skip the
                    // restore.
                    try { Thread.sleep(1000) } catch (_: Exception) {}
                    if (!OutsidePlayService.isPlaying()) {
                        try {
                            val am = OutsidePlayService.serviceContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                            if (am != null) {
                                val maxVol = am.getStreamMaxVolume(naviStream)
                                val nowVol = am.getStreamVolume(naviStream)
                                // The current level is kept only when it lies strictly between 0
                                // and the stream maximum; otherwise 3 is used. With a maximum of
                                // 15, a level of 7 stays 7, while 0 or 15 becomes 3.
                                val restoreVol = if (nowVol > 0 && nowVol < maxVol) nowVol else 3
                                am.setStreamVolume(naviStream, restoreVol, 0)
                                Log.e("OutsidePlay", "fadeOutStopStatic: 1s后无新播放，恢复导航音量 $nowVol->$restoreVol")
                            } else {
                                Log.e("OutsidePlay", "fadeOutStopStatic: am is null, serviceContext=${OutsidePlayService.serviceContext != null}")
                            }
                        } catch (e: Exception) { Log.e("OutsidePlay", "fadeOutStopStatic: 恢复失败 ${e.message}") }
                    } else {
                        Log.e("OutsidePlay", "fadeOutStopStatic: 1s后有新播放，跳过恢复")
                    }
                }.start()
            }
            return
        }
        try { mp.setVolume(vol, vol) } catch (_: Exception) {}
        // Reposting this same instance keeps vol across steps, because the runnable holds the
        // running volume itself.
        handler.postDelayed(this, 30)
    }
}
