// Stand-in for the attribution SDK's entry point: no network work. It has no uid until it is
// started; the uid appears uidDelayMillis after the start (the SDK's own start takes a moment) and
// stays for the life of the process.
package com.appsflyer

import android.content.Context
import android.util.Log
import java.util.UUID

class AppsFlyerLib private constructor() {
    @Volatile
    private var uid: String? = null

    @Volatile
    private var startedAtNanos = 0L

    /** Time between the start and the uid becoming readable. */
    @JvmField
    @Volatile
    var uidDelayMillis: Long = DEFAULT_UID_DELAY_MILLIS

    @Volatile
    var isStarted = false
        private set

    @Synchronized
    fun start(context: Context) {
        if (!isStarted) {
            isStarted = true
            startedAtNanos = System.nanoTime()
            uid = "${System.currentTimeMillis()}-${UUID.randomUUID().mostSignificantBits.toULong()}"
            Log.i(TAG, "started for ${context.packageName}")
        }
    }

    /** The install's id, or null until uidDelayMillis after the start. */
    fun getAppsFlyerUID(context: Context): String? =
        uid?.takeIf { System.nanoTime() - startedAtNanos >= uidDelayMillis * 1_000_000L }

    /** Back to a process that never started the SDK (for tests, which share one process). */
    @Synchronized
    fun reset() {
        isStarted = false
        uid = null
        uidDelayMillis = DEFAULT_UID_DELAY_MILLIS
    }

    companion object {
        private const val TAG = "AppsFlyerLib"
        private const val DEFAULT_UID_DELAY_MILLIS = 1_200L
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
