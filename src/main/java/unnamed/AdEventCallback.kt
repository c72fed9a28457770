/*
 * Declares the no-op ad callback base and the fixed set of ad lifecycle events, each logged by its
 * constant name in lower case.
 */
package unnamed

/**
 * Base of the full-screen ad callbacks: the ad calls [onAdDisplayed], [onAdImpression],
 * [onAdClicked] and [onAdDismissed] as the user sees, taps and closes it, or
 * [onAdDisplayFailed] when it cannot be shown. Every callback does nothing unless overridden.
 */
abstract class AdEventCallback {
    open fun onAdDisplayed() {}

    open fun onAdImpression() {}

    open fun onAdClicked() {}

    open fun onAdDismissed() {}

    open fun onAdDisplayFailed(error: AdError) {}
}

/** Ad lifecycle states as logged by DefaultAdsManager.logAdEvent. */
enum class AdEvent {
    /**
     * Load events come first, then the SHOW_ outcomes of a show request, then what the displayed
     * ad reports.
     */
    AD_REQUEST,
    AD_LOADED,
    AD_LOAD_FAILED,
    LOAD_DISABLE,
    SHOW_START,
    SHOW_DISABLE,
    SHOW_RETURN_SHOWING,
    SHOW_NO_CACHE,
    SHOW_NOT_LOADED,
    SHOW_DO_SHOW,
    AD_DISPLAYED,
    AD_DISPLAY_FAILED,
    AD_CLICKED,
    AD_REWARDED,
    AD_HIDDEN;

    /** The name written to logs and analytics, e.g. "show_no_cache". */
    val stateName: String get() = name.lowercase()
}
