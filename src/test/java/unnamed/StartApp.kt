/*
 * Test helpers that hand a remote-config document to ConfigStore through a system property naming
 * a temporary file. They run a block while the property is set, then wait for the store's executor
 * and the main looper so that fetches and their listeners finish before any assert.
 */
package unnamed

import android.os.Looper
import com.garvira.vpn.SecureVpnApplication
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app of a test class that runs with @LazyApplication, with the remote-config document
 * [doc] (none: the defaults only) in place for the fetches of its start, and lets them finish.
 */
fun startApp(doc: String? = null): SecureVpnApplication =
    withRemoteDocument(doc) { RuntimeEnvironment.getApplication() as SecureVpnApplication }

/** Fetches and activates [doc] as the running app's remote config. */
fun fetchRemoteConfig(doc: String) = withRemoteDocument(doc) { AppGraph.remoteConfig().configStore.fetchAndActivate() }

private fun <T> withRemoteDocument(doc: String?, block: () -> T): T {
    if (doc != null) {
        val file = File.createTempFile("remote_config", ".json").apply { deleteOnExit() }
        file.writeText(doc)
        System.setProperty(ConfigStore.DOCUMENT_PROPERTY, file.path)
    }
    try {
        // Settling runs before the finally clears the property, so fetches the block started still
        // find the document.
        return block().also { settleRemoteConfig() }
    } finally {
        // Cleared even when block throws, so no later test fetches this document.
        System.clearProperty(ConfigStore.DOCUMENT_PROPERTY)
    }
}

/** Waits for the store's executor to run what was handed to it, then runs the posted listeners. */
fun settleRemoteConfig() {
    val drained = CountDownLatch(1)
    AppGraph.remoteConfig().configStore.executor.execute { drained.countDown() }
    // Fails after ten seconds, rather than hanging, when the latch task never runs.
    check(drained.await(10, TimeUnit.SECONDS)) { "remote-config executor stuck" }
    shadowOf(Looper.getMainLooper()).idle()
}

fun logged(tag: String, text: String): Boolean = ShadowLog.getLogsForTag(tag).any { text in it.msg }
