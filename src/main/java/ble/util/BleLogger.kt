/*
 * Sends messages to a replaceable hook with a level name, or to Android Log under one tag when
 * none is set.
 */
package ble.util

import android.util.Log

internal object BleLogger {
    private var hook: ((level: String, message: String) -> Unit)? = null

    /**
     * Passing null restores Log output.
     */
    fun setHandler(handler: ((level: String, message: String) -> Unit)?) {
        hook = handler
    }

    fun info(msg: String) {
        hook?.invoke("info", msg) ?: Log.i("LibBleConnect", msg)
    }

    fun debug(msg: String) {
        hook?.invoke("debug", msg) ?: Log.d("LibBleConnect", msg)
    }

    fun error(msg: String) {
        hook?.invoke("error", msg) ?: Log.e("LibBleConnect", msg)
    }
}
