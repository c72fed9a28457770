/*
 * Resets process-wide state after every test, whether it passed or failed. It ends a live session,
 * drops AppGraph's remote config instance, resets remote values, ad switches and the attribution
 * SDK, and zeroes the started-activity count.
 */
package com.garvira.vpn

import org.junit.rules.TestWatcher
import org.junit.runner.Description
import com.appsflyer.AppsFlyerLib
import unnamed.ActivityCallbacks
import unnamed.AdsTestControl
import unnamed.AppGraph
import unnamed.ConfigComponent
import unnamed.ServiceRegistry
import unnamed.isActive

/**
 * The app builds its shared objects only while none exist, and they outlive a test in the same
 * sandbox: dropping them after each test lets the next test's application build its own.
 */
class FreshApp : TestWatcher() {
    override fun finished(description: Description) {
        // A session left connected keeps its ticker and health checks running into later tests.
        if (AppGraph.remoteConfigInstance != null && AppGraph.vpnRepository.stateObservable.value.isActive()) {
            AppGraph.vpnRepository.disconnect(false)
        }
        AppGraph.remoteConfigInstance = null
        // The stand-ins are process-wide too: remote values, ad switches and the attribution SDK.
        (ServiceRegistry.getInstance().components[ConfigComponent::class.java] as ConfigComponent).getDefault().reset()
        AdsTestControl.reset()
        AppsFlyerLib.getInstance().reset()
        // An activity a test starts is never stopped: the next test's app starts in the background.
        ActivityCallbacks.startedCount = 0
    }
}
