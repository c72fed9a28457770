/*
 * Pairs an interstitial ad with a Long timestamp; equality compares both.
 */
package unnamed

data class CachedInterstitialAd(
    val ad: InterstitialAd,
    val loadedElapsedRealtime: Long,
)
