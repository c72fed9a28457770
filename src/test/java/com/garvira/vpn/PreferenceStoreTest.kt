/*
 * Checks PreferenceStore's DataStore file. Values survive into a new instance, SharedPreferences
 * of the same name move over once, and an unreadable file reads as empty.
 */
package com.garvira.vpn

import java.io.File
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.PreferenceRepository
import unnamed.PreferenceStore
import unnamed.UsageTrackerJob

@RunWith(RobolectricTestRunner::class)
class PreferenceStoreTest {
    @get:Rule
    val freshApp = FreshApp()

    private val app = RuntimeEnvironment.getApplication()

    /** The store's first snapshot, read the way UsageTrackerJob kind 4 reads it. */
    private fun firstSnapshot(store: PreferenceStore): Any? = runBlocking {
        // runBlocking's continuation is handed straight to the job: a value either comes back at
        // once, or the block suspends until the job resumes it.
        suspendCoroutineUninterceptedOrReturn<Any?> { UsageTrackerJob(PreferenceRepository(store), it, 4).invokeSuspend(Unit) }
    }

    @Test
    fun valuesWrittenAreReadBackByANewInstance() {
        runBlocking { PreferenceStore(app, "settings").dataStore.edit { it["theme"] = "dark"; it["launches"] = 3 } }

        // The file lives under filesDir at datastore/<name>.preferences_pb.
        assertTrue(File(app.filesDir, "datastore/settings.preferences_pb").isFile)
        assertEquals(mapOf("theme" to "dark", "launches" to 3), firstSnapshot(PreferenceStore(app, "settings")))
    }

    @Test
    fun sharedPreferencesAreMigratedOnce() {
        val legacy = app.getSharedPreferences("legacy", 0)
        legacy.edit().putString("theme", "dark").putBoolean("seen", true).commit()
        val store = PreferenceStore(app, "legacy")

        assertEquals(mapOf("theme" to "dark", "seen" to true), firstSnapshot(store))
        // Migration empties the SharedPreferences, so the next instance has nothing to copy again.
        assertTrue("moved out", legacy.all.isEmpty())
        runBlocking { store.dataStore.edit { it["theme"] = "light" } }
        // A fresh instance sees the edited value, so the old one was not migrated over it.
        assertEquals(mapOf("theme" to "light", "seen" to true), firstSnapshot(PreferenceStore(app, "legacy")))
    }

    @Test
    fun corruptFileIsReplacedByEmptyPreferences() {
        // Written before any store opens it, so the first read meets bytes that are not
        // preferences.
        File(app.filesDir, "datastore/broken.preferences_pb").apply { parentFile!!.mkdirs() }.writeText("not preferences")

        assertEquals(emptyMap<String, Any?>(), firstSnapshot(PreferenceStore(app, "broken")))
    }
}
