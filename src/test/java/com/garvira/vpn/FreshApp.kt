package com.garvira.vpn

import org.junit.rules.TestWatcher
import org.junit.runner.Description
import unnamed.Analytics2

/**
 * The app builds its shared objects only while none exist, and they outlive a test in the same
 * sandbox: dropping them after each test lets the next test's application build its own.
 */
class FreshApp : TestWatcher() {
    override fun finished(description: Description) {
        Analytics2.remoteConfigInstance = null
    }
}
