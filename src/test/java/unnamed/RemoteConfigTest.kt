/*
 * Robolectric tests that start the app with a chosen remote-config document through startApp, then
 * read the outcome from AppGraph, the log and shared preferences. LazyApplication keeps the app
 * from starting before startApp has put the document in place. The en-rUS qualifier gives the
 * device the US region that the blocking test names.
 */
package unnamed

import com.appsflyer.AppsFlyerLib
import com.garvira.vpn.FreshApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** Remote config, attribution and the region checks, through the app's start. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "en-rUS")
class RemoteConfigTest {
    @get:Rule
    val freshApp = FreshApp()

    @Test
    fun fetchedDocumentIsActivatedOverTheDefaults() {
        startApp("""{"reward_time_minutes": 25, "ads_enabled": false, "share_text": " ",
            "update_config": {"url": "https://update.example"}}""")
        val config = AppGraph.remoteConfig()
        // reward_time_minutes takes the fetched 25, while vpn_mtu, absent from the document, keeps
        // its default of 1400; ads_enabled turns off while rewarded_ad_enabled stays on.
        assertEquals(listOf(25L, 1400L), listOf(config.getLongValue("reward_time_minutes"), config.getLongValue("vpn_mtu")))
        assertEquals(listOf(false, true), listOf(config.isFeatureEnabled("ads_enabled"), config.isFeatureEnabled("rewarded_ad_enabled")))
        // A blank fetched share_text is not used: the built-in default comes back, not the
        // fallback passed here.
        assertEquals("Share Secure VPN", config.getStringValue("share_text", "none"))
        assertEquals("https://update.example", config.optUpdateString("url", ""))
        assertEquals(setOf("CN"), config.getBlockedCountries())
        assertTrue(logged("Analytics", "remote_config_fetched"))
    }

    @Test
    fun malformedDocumentIsReportedAndTheDefaultsStay() {
        // The document breaks off mid-object, so it cannot be parsed; the blocked set stays the
        // default and the failure is reported.
        startApp("""{"blocked_countries": "US",""")
        assertEquals(setOf("CN"), AppGraph.remoteConfig().getBlockedCountries())
        assertTrue(logged("ErrorReporter", "remote_config_fetch"))
    }

    @Test
    fun blockedDeviceRegionMakesTheServiceUnavailable() {
        // Entries are trimmed, compared without regard to case, and empty ones are skipped, so us
        // matches the device region.
        startApp("""{"blocked_countries": " de, us ,"}""")
        assertTrue(AppGraph.appSettings.blocked.value)
        val home = VpnViewModel(AppGraph.vpnRepository, AppGraph.adsManager, AppGraph.analyticsReporter,
            AppGraph.remoteConfig(), AppGraph.appSettings, AppGraph.deviceRegionProvider, ProxyStateOwner())
        assertFalse((home.uiState.value as HomeUiState).isAvailable)
    }

    @Test
    fun attributionDecidedAfterTheFetchStartsAndStoresItsId() {
        val app = startApp("""{"af_init_rate_chuanyin": 100}""")
        val prefs = app.getSharedPreferences(AppsFlyerAttribution.PREFS_NAME, 0)
        assertTrue(prefs.getBoolean(AppsFlyerAttribution.KEY_ENABLED, false))
        // The stand-in has an id 1.2 s after its start: only the fourth read, 1.5 s in, finds it.
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 50 ms for up to 5 s, since the id is stored on another thread some time
        // after the start.
        while (prefs.getString(AppsFlyerAttribution.KEY_AF_ID, null) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), prefs.getString(AppsFlyerAttribution.KEY_AF_ID, null))
    }
}
