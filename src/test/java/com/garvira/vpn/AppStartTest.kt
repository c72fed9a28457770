package com.garvira.vpn

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.Analytics2

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val freshApp = FreshApp()

    @Test
    fun applicationStartsAndMainActivityLaunches() {
        assertTrue(RuntimeEnvironment.getApplication() is SecureVpnApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity)
        assertNotNull(Analytics2.vpnRepository)
    }
}
