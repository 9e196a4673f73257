package com.fenvevia.ckzs.can

import android.content.Context

/**
 * 锁车/解锁事件检测：优先用锁状态；从未收到锁状态时，以双闪(或转向灯)亮起判为锁车、日行灯亮起判为解锁。
 */
object LockEventDetector {

    /** Flash and daytime-light events closer than this to the previous one are dropped. */
    private const val LIGHT_EVENT_GAP_MS = 3000L

    private var lockListener: (() -> Unit)? = null
    private var unlockListener: (() -> Unit)? = null
    private var lastLockState = -1
    private var lastFlash = -1
    private var lastDaytimeLight = -1
    private var lastLightEventTime = 0L

    fun init(ctx: Context) {
        lastLockState = -1
        lastFlash = -1
        lastDaytimeLight = -1
        lastLightEventTime = 0L
    }

    fun setLockListener(listener: () -> Unit) {
        lockListener = listener
    }

    fun setUnlockListener(listener: () -> Unit) {
        unlockListener = listener
    }

    /** The first value is the baseline; a change to 1 is a lock, a change from 1 an unlock. */
    fun onLockStateChanged(state: Int) {
        val prev = lastLockState
        lastLockState = state
        if (prev < 0 || prev == state) return
        if (state == 1) lockListener?.invoke() else if (prev == 1) unlockListener?.invoke()
    }

    /** doubleFlash -1 means the car reports no double flash, so the turn flash is used. */
    fun onFlashStateChanged(turnFlash: Int, doubleFlash: Int) {
        val flash = if (doubleFlash == -1) turnFlash else doubleFlash
        val prev = lastFlash
        lastFlash = flash
        if (prev == 0 && flash > 0) fireLightEvent(lockListener)
    }

    fun onDaytimeLightStateChanged(state: Int) {
        val prev = lastDaytimeLight
        lastDaytimeLight = state
        if (prev == 0 && state > 0) fireLightEvent(unlockListener)
    }

    private fun fireLightEvent(listener: (() -> Unit)?) {
        if (lastLockState >= 0) return
        val now = System.currentTimeMillis()
        if (now - lastLightEventTime < LIGHT_EVENT_GAP_MS) return
        lastLightEventTime = now
        listener?.invoke()
    }
}
