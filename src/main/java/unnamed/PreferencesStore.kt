/*
 * Limits ad activity with two kinds of counts: daily counts in SharedPreferences, wiped when the
 * stored day differs from today, and in-memory counts of consecutive load failures per placement
 * that decide whether to retry.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/**
 * Daily ad counters in the "ad_frequency" preferences: "impression_<placement>" and
 * "click_<placement>". The counters start again from zero on the first read of a new local day.
 */
class PreferencesStore(private val context: Context) {
    lateinit var prefs: SharedPreferences
        private set

    /** Opens the preferences on first use and clears the counters when the day has changed. */
    fun ensurePrefs() {
        if (!::prefs.isInitialized) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        // Today is the ISO local date in the device's time zone; a different or missing stored day
        // clears every key in the file, counters of all placements at once, and writes the new day
        // in the same edit.
        val today = LocalDate.now().toString()
        if (prefs.getString(DAY_KEY, null) != today) {
            prefs.edit().clear().putString(DAY_KEY, today).apply()
        }
    }

    /** True while today's clicks on [placement] stay below [limit]; a limit of 0 or less is no cap. */
    fun isWithinCap(limit: Int, placement: String): Boolean {
        // A non-positive limit returns before the preferences are opened.
        if (limit <= 0) return true
        ensurePrefs()
        return prefs.getInt("click_$placement", 0) < limit
    }

    /** Counts one impression of [placement] for today. */
    fun recordImpression(placement: String) {
        ensurePrefs()
        val key = "impression_$placement"
        // apply updates the in-memory preferences at once and writes the file later, so the next
        // read already sees the new count.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }

    private companion object {
        const val PREFS_NAME = "ad_frequency"
        const val DAY_KEY = "day"
    }
}

/**
 * Consecutive load failures per placement. A failed load may be retried while the count stays
 * within [maxRetries]; an impression clears the count.
 */
class AdImpressionTracker(private val maxRetries: Int) {
    private val failures = HashMap<String, Int>()

    /** Counts a failed load and tells whether another attempt is allowed. */
    fun recordFailure(placement: String): Boolean {
        val count = (failures[placement] ?: 0) + 1
        failures[placement] = count
        // Example with maxRetries 2: the first two failures return true and the third returns
        // false, until reset.
        return count <= maxRetries
    }

    fun failureCount(placement: String): Int = failures[placement] ?: 0

    fun reset(placement: String) {
        failures.remove(placement)
    }

    fun recordImpression(placement: String) = reset(placement)
}
