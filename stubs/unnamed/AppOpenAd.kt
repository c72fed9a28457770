// Stand-in for the mobile ads SDK's full-screen ad formats (app-open, interstitial, rewarded,
// rewarded interstitial): plain objects over AdsTestControl, no network work.
package unnamed

import android.app.Activity
import android.content.Context
import android.os.RemoteException

class AppOpenAd private constructor(private val unitId: String) {
    val callbackHolder = AdsTestControl.CallbackHolder()
    var onPaidEventListener: ((PaidAdValue) -> Unit)? = null
    val adSourceName: String? = AdsTestControl.adSourceName

    fun adUnitId(): String = unitId

    /**
     * The activity is ignored and the same ad can be shown again and again; in the SDK a
     * full-screen ad shows once, and a second show reports a failure.
     */
    fun show(activity: Activity) = AdsTestControl.show(callbackHolder.callback, null, onPaidEventListener)

    companion object {
        // Context and request are ignored: nothing is sent, and any ad unit id loads unless a test
        // called failNextLoad.
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequestBuilder, callback: AppOpenLoadCallback) =
            AdsTestControl.load(adUnitId, { AppOpenAd(adUnitId) }, callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}

abstract class InterstitialAd {
    var onPaidEventListener: ((PaidAdValue) -> Unit)? = null
    val adSourceName: String? = AdsTestControl.adSourceName

    abstract fun adUnitId(): String

    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequestBuilder, callback: InterstitialLoadCallback) =
            AdsTestControl.load(adUnitId, { InterstitialAdImpl(adUnitId) }, callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}

/** The interstitial the SDK hands out; its full-screen callback goes through [remoteAd]. */
class InterstitialAdImpl(private val unitId: String) : InterstitialAd() {
    /** The ad's remote side, which holds the content callback. */
    class RemoteAd {
        var contentCallback: ContentCallbackWrapper? = null
            private set

        @Throws(RemoteException::class)
        fun setContentCallback(callback: ContentCallbackWrapper?) {
            contentCallback = callback
        }
    }

    val remoteAd: RemoteAd? = RemoteAd()

    override fun adUnitId(): String = unitId

    override fun show(activity: Activity) = AdsTestControl.show(remoteAd?.contentCallback, null, onPaidEventListener)
}

/** Carries a full-screen callback across the remote interface, forwarding every event to it. */
class ContentCallbackWrapper(private val callback: AdEventCallback) : AdEventCallback() {
    override fun onAdDisplayed() = callback.onAdDisplayed()

    override fun onAdImpression() = callback.onAdImpression()

    override fun onAdClicked() = callback.onAdClicked()

    override fun onAdDismissed() = callback.onAdDismissed()

    override fun onAdDisplayFailed(error: AdError) = callback.onAdDisplayFailed(error)
}

class RewardedAd private constructor(private val unitId: String) {
    val callbackHolder = AdsTestControl.CallbackHolder()
    var onPaidEventListener: ((PaidAdValue) -> Unit)? = null
    val adSourceName: String? = AdsTestControl.adSourceName

    fun adUnitId(): String = unitId

    fun show(activity: Activity, rewardListener: EarnedRewardListener) =
        AdsTestControl.show(callbackHolder.callback, rewardListener, onPaidEventListener)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequestBuilder, callback: RewardedLoadCallback) =
            AdsTestControl.load(adUnitId, { RewardedAd(adUnitId) }, callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}

class RewardedInterstitialAd private constructor(val adUnitId: String) {
    val callbackHolder = AdsTestControl.CallbackHolder()
    var onPaidEventListener: ((PaidAdValue) -> Unit)? = null
    val adSourceName: String? = AdsTestControl.adSourceName

    fun show(activity: Activity, rewardListener: EarnedRewardListener) =
        AdsTestControl.show(callbackHolder.callback, rewardListener, onPaidEventListener)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequestBuilder, callback: BackFillLoadCallback) =
            AdsTestControl.load(adUnitId, { RewardedInterstitialAd(adUnitId) }, callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}
