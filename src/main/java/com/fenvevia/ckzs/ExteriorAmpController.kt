package com.fenvevia.ckzs

/**
 * 外放功放引用计数：第一个使用者打开，最后一个释放者关闭。
 */
object ExteriorAmpController {

    @Volatile
    var ampRefCount = 0
        private set

    @Synchronized
    fun acquireAmp() {
        if (ampRefCount++ == 0) ExteriorAmpDevice.setPower(true)
    }

    /** Several paths release defensively, so a release at 0 does nothing. */
    @Synchronized
    fun releaseAmp() {
        if (ampRefCount == 0) return
        if (--ampRefCount == 0) ExteriorAmpDevice.setPower(false)
    }
}
