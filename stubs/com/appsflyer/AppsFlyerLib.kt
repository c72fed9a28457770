// Stand-in for the attribution SDK's entry point: no network work. It has no uid until it is
// started; start gives it one for the life of the process.
package com.appsflyer

import android.content.Context
import android.util.Log
import java.util.UUID

class AppsFlyerLib private constructor() {
    @Volatile
    private var uid: String? = null

    @Volatile
    var isStarted = false
        private set

    @Synchronized
    fun start(context: Context) {
        if (!isStarted) {
            isStarted = true
            uid = "${System.currentTimeMillis()}-${UUID.randomUUID().mostSignificantBits.toULong()}"
            Log.i(TAG, "started for ${context.packageName}")
        }
    }

    /** The install's id, or null while the SDK has not been started. */
    fun getAppsFlyerUID(context: Context): String? = uid

    companion object {
        private const val TAG = "AppsFlyerLib"
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
