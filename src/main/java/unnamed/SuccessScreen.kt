/*
 * Builds the connect-success view. Its server and time lines follow the VPN repository's state
 * while the view stays attached, Done finishes the activity, and the interstitial placement is
 * requested once each time the view is built.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.garvira.vpn.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Shown after a connect succeeds: the session's server and its remaining time, kept current, and
 * the connection_success_interstitial placement offered once as the screen opens.
 */
class SuccessScreen(val activity: Activity, val flags: Int) : ComposableContent.Screen {
    override fun createView(activity: Activity): View {
        val root = activity.layoutInflater.inflate(R.layout.screen_success, null)
        val server = root.requireViewById<TextView>(R.id.success_server)
        val time = root.requireViewById<TextView>(R.id.success_time)
        root.requireViewById<View>(R.id.success_done).setOnClickListener { activity.finish() }
        // The state collection lives in this scope and is cancelled when the view detaches from
        // its window.
        val scope = MainScope()
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) = scope.cancel()
        })
        scope.launch {
            AppGraph.vpnRepository.stateObservable.collect { state ->
                server.text = activity.getString(R.string.success_server, state.selectedNode.describe())
                // Negative remaining time shows as zero. For example 3725 seconds shows as 1, 2
                // and 5 for hours, minutes and seconds.
                val seconds = state.remainingSeconds.coerceAtLeast(0)
                time.text = activity.getString(
                    R.string.success_time, seconds / 3600, seconds / 60 % 60, seconds % 60,
                )
            }
        }
        // A failed ad is ignored, so the screen stays as it is.
        AnalyticsReporter.adsManager.showInterstitialAd(activity, "connection_success_interstitial", object : AdListener {
            override fun onAdFailed(reason: String) = Unit
        })
        return root
    }
}
