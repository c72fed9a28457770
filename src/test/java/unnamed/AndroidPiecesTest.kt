/*
 * Checks library pieces that run over Android APIs under Robolectric: a profile-installer writer
 * and its diagnostics, a reader for HTTP/2-layout frames on a PeerConnection, a listener set that
 * queues events and flushes per-listener flags on the looper, an environment probe, a file-backed
 * preferences store with its read-error and closed states, and a run-once primitive. Each test
 * builds its own objects. Only the main looper is shared, and tests idle it by hand to release
 * posted work.
 */
package unnamed

import android.app.Application
import android.os.Looper
import java.io.*
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Library pieces over Android; the store's coroutines too (outside the sandbox kotlinx probes android.os.Build). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidPiecesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun installProfileWriter() {
        val app = RuntimeEnvironment.getApplication()
        val queued = mutableListOf<Runnable>()
        val diagnostics = InstallDiagnostics()
        // The executor queues instead of running, so the test decides when postUpdate's result
        // reaches the diagnostics.
        val writer = JsonEncoder(app.assets, Executor { queued += it }, diagnostics, "base.apk", File(app.cacheDir, "primary.prof"))
        assertSame(CoreUtils.profileVersionS, writer.variant)
        // The test app ships no such asset, so the open returns null rather than throwing.
        assertNull(writer.openAssetStream(app.assets, "dexopt/baseline.prof"))
        assertFalse(diagnostics.compressedReported)
        writer.postUpdate(7, "written")
        assertNull(diagnostics.lastResultCode)
        // The update is delivered only once the queued runnable runs.
        queued.single().run()
        assertEquals(7, diagnostics.lastResultCode)
        assertEquals("written", diagnostics.lastResultData)
    }

    private fun DataOutputStream.frame(type: Int, stream: Int, payload: ByteArray = ByteArray(0)) {
        // Writes a 9-byte frame header: a 24-bit length, a type byte, a zero flags byte, then a
        // 32-bit stream id. The top length byte is always 0, so payloads must stay under 65,536
        // bytes. A two-entry settings payload of 12 bytes gives the length bytes 0, 0, 12.
        write(byteArrayOf(0, (payload.size shr 8).toByte(), payload.size.toByte(), type.toByte(), 0))
        writeInt(stream)
        write(payload)
    }

    /**
     * Each setting is 6 bytes, a 16-bit id followed by a 32-bit value.
     */
    private fun settings(vararg pairs: Pair<Int, Int>) = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use { out -> pairs.forEach { (id, v) -> out.writeShort(id); out.writeInt(v) } }
    }.toByteArray()

    @Test
    fun peerStreamsAndSettings() {
        val written = ByteArrayOutputStream()
        val heard = mutableListOf<PeerSettings>()
        val listener = object : PeerConnection.Listener() {
            override fun onStream(stream: PeerStream) {
                // Throwing for stream 3 makes the connection refuse that stream, which shows up as
                // a reset frame in written.
                if (stream.id == 3) throw IOException("refused")
            }

            override fun onSettings(connection: PeerConnection, settings: PeerSettings) {
                heard += settings
            }
        }
        // The executor runs tasks inline, so listener callbacks happen inside readFrame.
        val connection = PeerConnection("peer", listener, written) { it.run() }
        val input = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use {
                it.frame(PeerConnection.TYPE_HEADERS, 1)
                it.frame(PeerConnection.TYPE_HEADERS, 3)
                it.frame(PeerConnection.TYPE_SETTINGS, 0, settings(PeerSettings.INITIAL_WINDOW_SIZE to 131070, PeerSettings.MAX_FRAME_SIZE to 32768))
                it.frame(PeerConnection.TYPE_SETTINGS, 0, settings(PeerSettings.HEADER_TABLE_SIZE to 0))
            }
        }
        val reader = ConnectionReader(connection, ByteArrayInputStream(input.toByteArray()))
        repeat(4) { assertTrue(reader.readFrame()) }

        // Only stream 1 survives, and its send window takes the peer's INITIAL_WINDOW_SIZE of
        // 131070.
        val open = connection.streams.values.single()
        assertEquals(1, open.id)
        assertEquals(131070L, open.sendWindow)
        assertEquals(32768, connection.writer.frameSizeLimit)
        assertEquals(131070, connection.peerSettings.initialWindowSize())
        assertTrue(connection.peerSettings.isSet(PeerSettings.HEADER_TABLE_SIZE))
        // Both frames merge into peerSettings, but each listener call sees only its own frame, so
        // only the second has a header table size.
        assertEquals(listOf(false, true), heard.map { it.isSet(PeerSettings.HEADER_TABLE_SIZE) })
        // Reset frame: length 4, type 3, no flags, stream 3, payload error code 1. Each SETTINGS
        // frame is answered by an empty ack (type 4, flag 1, stream 0), so two acks follow.
        val rst = byteArrayOf(0, 0, 4, 3, 0, 0, 0, 0, 3, 0, 0, 0, 1)
        val ack = byteArrayOf(0, 0, 0, 4, 1, 0, 0, 0, 0)
        assertArrayEquals(rst + ack + ack, written.toByteArray())
    }

    /**
     * The current thread becomes the owning thread and the main looper carries flag delivery. The
     * hook records each listener with the set of event ids flushed for it.
     */
    private fun listenerSet(flags: MutableList<Pair<Any, Set<Int>>>) = PushRecallManager(
        CopyOnWriteArraySet(), Looper.getMainLooper(), Thread.currentThread(), HandlerFactory.DEFAULT, IterationFinishedEvent { l, ids -> flags += l to ids }, true,
    )

    @Test
    fun listenerSetDeliversAndFlushes() {
        val flags = mutableListOf<Pair<Any, Set<Int>>>()
        val got = mutableListOf<String>()
        val set = listenerSet(flags)
        set.register("A")
        set.register("B")
        set.enqueue(1) { got += "$it:1" }
        set.register("C")
        set.enqueue(2) { got += "$it:2" }
        set.drainQueue()
        // C was registered after event 1 was queued and receives only event 2, so each event keeps
        // the listeners present when it was enqueued.
        assertEquals(listOf("A:1", "B:1", "A:2", "B:2", "C:2"), got)
        assertTrue(flags.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // Flags arrive only once the looper idles, grouped per listener as the set of event ids it
        // received.
        assertEquals(listOf("A" to setOf(1, 2), "B" to setOf(1, 2), "C" to setOf(2)), flags)

        val plain = PushRecallManager(Thread.currentThread())
        plain.register("solo")
        plain.enqueue(-1) { got += "$it" }
        plain.drainQueue()
        assertEquals("solo", got.last())
        // Draining from any thread other than the owning one throws.
        assertThrows(IllegalStateException::class.java) { PushRecallManager(Thread()).drainQueue() }
    }

    @Test
    fun unregisterAndShutdownFlushAtOnce() {
        val flags = mutableListOf<Pair<Any, Set<Int>>>()
        val got = mutableListOf<Any>()
        val set = listenerSet(flags)
        listOf("A", "B").forEach(set::register)
        set.enqueue(3) { got += it }
        set.drainQueue()
        set.unregister("B")
        // Unregistering flushes B's flags at once, without waiting for the looper.
        assertEquals(listOf<Pair<Any, Set<Int>>>("B" to setOf(3)), flags)
        set.enqueue(4) { got += it }
        set.drainQueue()
        set.shutdown()
        // Shutdown flushes the remaining listener's flags at once.
        assertEquals(listOf("B" to setOf(3), "A" to setOf(3, 4)), flags)
        set.register("D")
        set.enqueue(5) { got += it }
        set.drainQueue()
        shadowOf(Looper.getMainLooper()).idle()
        // After shutdown, registering and enqueuing deliver nothing: no new events and no new
        // flags.
        assertEquals(listOf("A", "B", "A"), got)
        assertEquals(2, flags.size)
    }

    @Test
    fun testEnvironmentRecognisesRobolectric() {
        assertNotNull(TestEnvironment.instance)
    }

    @Test
    fun storesFollowWritesAndReportFailures() = runBlocking {
        // IO dispatcher so the store's work runs off the test thread; SupervisorJob so one failing
        // child does not cancel the others.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val file = File(tmp.root, "a.preferences_pb")
        val writer = PreferencesDataStore(file, null, emptyList(), scope)
        // Two store instances over one file let the test check that a reader sees another
        // instance's edits.
        val reader = PreferencesDataStore(file, null, emptyList(), scope)
        val seen = kotlinx.coroutines.channels.Channel<PreferencesSnapshot>(8)
        val following = launch { reader.data.collect { seen.send(it) } }
        withTimeout(10_000) {
            // A missing file reads as an empty snapshot.
            assertEquals(emptyMap<String, Any?>(), seen.receive().asMap())
            writer.edit { it["k"] = 1 }
            assertEquals(mapOf("k" to 1), seen.receive().asMap())
            awaitRun(reader.firstRead)
        }
        following.cancel()
        // Unparseable file content surfaces as a StoreReadError that wraps a CorruptionException.
        val broken = PreferencesDataStore(File(tmp.root, "bad.preferences_pb").apply { writeText("junk") }, null, emptyList(), scope)
        val failed = currentState(broken)
        assertTrue(failed is StoreReadError && failed.error is PreferencesDataStore.CorruptionException)
        // Cancelling the scope that the stores run in leaves them in the StoreClosed state.
        scope.coroutineContext[Job]!!.cancelAndJoin()
        assertTrue(currentState(reader) is StoreClosed)
    }

    @Test
    fun onceWorkRunsOnceAndWakesItsWaiters() = runBlocking {
        var runs = 0
        val once = RunOnce { runs++ }
        val waiter = async { awaitRun(once) }
        yield()
        // The waiter stays suspended until the work has run.
        assertFalse(waiter.isCompleted)
        runOnce(once)
        // A second runOnce does not run the work again; runs stays 1.
        runOnce(once)
        waiter.await()
        assertEquals(1, runs)
    }
}
