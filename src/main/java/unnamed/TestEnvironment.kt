package unnamed

import android.os.Build

object TestEnvironment {
    /**
     * Null if the current environment is not Robolectric, else a non-null instance.
     */
    val instance: RobolectricMarker? = run {
        // The whole lowercased fingerprint is compared, so only an exact "robolectric" matches.
        val fingerprintProperty: String? = Build.FINGERPRINT?.lowercase()
        if ("robolectric" == fingerprintProperty) {
            RobolectricMarker()
        } else {
            null
        }
    }
}
