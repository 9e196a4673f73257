/*
 * Wraps android.util.Log so that every call is dropped unless setDebug(true) has been called.
 * debugEnabled starts false, so all logging stays silent until then. The overloads that take a
 * Throwable pass it on to the matching Log method.
 */
package com.fenvevia.ckzs

import android.util.Log

object L {
    private var debugEnabled = false
    fun setDebug(enabled: Boolean) { debugEnabled = enabled }
    
    fun d(tag: String, msg: String) { if (debugEnabled) Log.d(tag, msg) }
    fun e(tag: String, msg: String, t: Throwable? = null) { 
        if (debugEnabled) {
            if (t != null) Log.e(tag, msg, t) else Log.e(tag, msg)
        }
    }
    fun i(tag: String, msg: String) { if (debugEnabled) Log.i(tag, msg) }
    fun w(tag: String, msg: String) { if (debugEnabled) Log.w(tag, msg) }
    fun d(tag: String, msg: String, t: Throwable) { if (debugEnabled) Log.d(tag, msg, t) }
    fun w(tag: String, msg: String, t: Throwable) { if (debugEnabled) Log.w(tag, msg, t) }
}
