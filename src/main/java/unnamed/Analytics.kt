/*
 * Routes the app's event logging and country lookups through the platform log. Analytics' methods
 * never read kind, so one class serves both jobs. AnalyticsReporter forwards to the Analytics the
 * application assigns it, and ErrorReporter logs each error at error level with its stack trace.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import android.util.Log
import java.util.Locale

/**
 * Two jobs behind a kind, as the application builds them: `Analytics(context)` is the event
 * logger, `Analytics(3, context)` the device region provider. Every event is written to the log
 * (tag "Analytics") with its parameters, so a run can read it there.
 */
class Analytics(val kind: Int, val context: Context) {
    constructor(context: Context) : this(KIND_EVENTS, context)

    fun logEvent(name: String, params: Map<String, Any?> = emptyMap()) {
        Log.i(TAG, "event $name ${format(params)}")
    }

    /**
     * The device's region as an upper-case country code: the SIM's country, else the network's,
     * else the locale's; "" when none is known.
     */
    fun region(): String {
        // A lookup that throws or returns no TelephonyManager leaves the locale as the only
        // candidate.
        val telephony = runCatching { context.getSystemService(TelephonyManager::class.java) }.getOrNull()
        val candidates = listOf(
            telephony?.simCountryIso,
            telephony?.networkCountryIso,
            Locale.getDefault().country,
        )
        // Blank codes are skipped as well as nulls. The chosen code is trimmed and upper-cased
        // with Locale.ROOT, so no locale-specific case rule applies; for example, a blank SIM code
        // and a network code of "fr " give "FR".
        return candidates.firstOrNull { !it.isNullOrBlank() }?.trim()?.uppercase(Locale.ROOT) ?: ""
    }

    /** True when the service may run here: the device's region is not one of [blockedCountries]. */
    fun isActiveFor(blockedCountries: Collection<String>): Boolean = region() !in blockedCountries

    /**
     * Codes are compared exactly, so blocked entries must be upper case to match region().
     */
    fun isActiveFor(config: AppRemoteConfig): Boolean = isActiveFor(config.getBlockedCountries())

    companion object {
        const val TAG = "Analytics"
        const val KIND_EVENTS = 0

        /** Parameters in a stable order, `{key=value, ...}`. */
        fun format(params: Map<String, Any?>): String =
            params.entries.sortedBy { it.key }.joinToString(", ", "{", "}") { "${it.key}=${it.value}" }
    }
}

/**
 * The app's reporter: the event logger, the context and the reporter's own preferences
 * ("has_opened"). The application fills it; the static members read the app-wide objects.
 */
class AnalyticsReporter {
    /**
     * Each must be assigned before use, or the read throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var analytics: Analytics
    lateinit var preferences: SharedPreferences

    fun logEvent(name: String) = analytics.logEvent(name, emptyMap())

    fun logEvent(name: String, params: Map<String, Any?>) = analytics.logEvent(name, params)

    fun report(name: String, params: Map<String, Any?>) = analytics.logEvent(name, params)

    companion object {
        // Both read AppGraph on every call, so they throw until the application has assigned its
        // fields.
        @JvmStatic
        val analyticsReporter: AnalyticsReporter
            get() = AppGraph.analyticsReporter

        @JvmStatic
        val adsManager: DefaultAdsManager
            get() = AppGraph.adsManager

        @JvmStatic
        fun logEventFor(name: String, reporter: AnalyticsReporter) = reporter.logEvent(name)

        @JvmStatic
        fun trackEvent(name: String, reporter: AnalyticsReporter) = reporter.logEvent(name)
    }
}

/**
 * Errors the app catches and reports. `ErrorReporter(8)` is the app's crash reporter: each report
 * goes to the log (tag "ErrorReporter") with its parameters and stack trace.
 */
class ErrorReporter(val kind: Int) {
    fun report(error: Throwable?, params: Map<String, Any?> = emptyMap()) {
        // Log.e's third argument appends the stack trace; with a null error, the class and message
        // print as null and no trace is added.
        Log.e(TAG, "report ${error?.javaClass?.name}: ${error?.message} ${Analytics.format(params)}", error)
    }

    companion object {
        const val TAG = "ErrorReporter"
    }
}
