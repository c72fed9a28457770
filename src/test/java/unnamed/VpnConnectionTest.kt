package unnamed

import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.garvira.vpn.FreshApp
import com.garvira.vpn.SecureVpnApplication
import com.garvira.vpn.core.vpn.SecureVpnService
import engine.Engine
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import standin.StandInServers

/** Connect, disconnect, the session ticker and the VPN service, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnConnectionTest.TunBuilder::class])
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the stand-in API
class VpnConnectionTest {
    /** The platform's VPN interface, which Robolectric lacks: a file stands in for the tun device. */
    @Implements(VpnService.Builder::class)
    class TunBuilder {
        @RealObject
        lateinit var builder: VpnService.Builder

        // The String forms parse with a libcore call the JVM lacks; the InetAddress forms do the work.
        @Implementation
        fun addAddress(address: String, prefix: Int): VpnService.Builder = builder.addAddress(InetAddress.getByName(address), prefix)

        @Implementation
        fun addRoute(address: String, prefix: Int): VpnService.Builder = builder.addRoute(InetAddress.getByName(address), prefix)

        @Implementation
        fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

        @Implementation
        fun establish(): ParcelFileDescriptor {
            dnsServers = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(builder, "mConfig"), "dnsServers")
            val tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
            // Robolectric's descriptor handling needs java.io opened to reflection: hand out a number.
            return object : ParcelFileDescriptor(tun) {
                override fun detachFd() = 42
            }
        }

        companion object {
            var dnsServers: Any? = null
        }
    }

    @get:Rule
    val fresh = FreshApp()

    private val app = RuntimeEnvironment.getApplication() as SecureVpnApplication
    private var servers = StandInServers()
    private lateinit var manager: VpnConnectionManager
    private val state get() = manager.stateObservable.value
    private val time get() = app.getSharedPreferences("VpnTime", 0)
    private val started = mutableListOf<Intent>()

    @Before
    fun setUp() {
        if (AppGraph.pushRecallManager.mainThread !== app) { // left by a test without FreshApp
            AppGraph.remoteConfigInstance = null
            app.onCreate()
        }
        servers.install()
        ShadowLog.clear()
        idle(10_000) // a device up for a while: the 3 s after a stop count on elapsedRealtime
    }

    @After
    fun tearDown() {
        if (::manager.isInitialized) manager.disconnect(true)
        servers.close()
        remoteConfig("{}")
    }

    /** The app's manager over [remaining] stored seconds, asked to connect. */
    private fun connect(remaining: Long = 600, force: Boolean = false): VpnConnectionManager {
        time.edit().putLong("remaining_seconds", remaining).commit()
        manager = AppGraph.vpnRepository
        manager.state.update { it.copy(remainingSeconds = remaining) }
        runBlocking { manager.connect(force) }
        return manager
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun events(name: String) = ShadowLog.getLogsForTag("Analytics").filter { it.msg.startsWith("event $name ") }

    /** Service intents started since the last call. */
    private fun startedIntents(): List<Intent> {
        val fresh = generateSequence { shadowOf(app).nextStartedService }.toList()
        started += fresh
        return fresh
    }

    private fun remoteConfig(json: String) {
        val file = File.createTempFile("config", ".json").apply { writeText(json) }
        System.setProperty("securevpn.remote_config", file.path)
        var done = false
        AppGraph.remoteConfig().configStore.fetchAndActivate().addOnCompleteListener { done = true }
        waitFor("remote config") { done }
    }

    private fun assertFailed(message: String) = assertEquals(ConnectionState.Disconnected to message, state.status to state.lastError)

    @Test
    fun connectFetchesTheListProbesInOrderAndStartsTheService() {
        servers.nodes[0].close() // first candidate dead: the next one is taken
        connect()
        assertEquals(ConnectionState.Connected, state.status)
        val start = startedIntents().single()
        assertEquals("com.garvira.vpn.action.START", start.action)
        assertEquals(
            listOf("127.0.0.1", "127.0.0.1", "user1", "pass1", servers.nodes[1].port, 1400, listOf("8.8.8.8", "1.1.1.1", "223.5.5.5")),
            listOf(start.getStringExtra("host"), start.getStringExtra("bypass_host"), start.getStringExtra("user"), start.getStringExtra("password"),
                start.getIntExtra("port", 0), start.getIntExtra("mtu", 0), start.getStringArrayListExtra("dns_servers")),
        )
        assertEquals(listOf("127.0.0.1:${servers.target.port}"), servers.nodes[1].requested)
        assertTrue(time.getLong("active_since_wall_millis", 0) > 0)
        assertEquals(1, events("connect_success").size)
        manager.disconnect(true)
        runBlocking { manager.connect(false) } // within the ttl the cached list serves
        assertEquals(ConnectionState.Connected to 1, state.status to servers.api.hits.get())
    }

    @Test
    fun aNodeThatDropsConnectionAttemptsFailsItsProbeWithinTheTimeout() {
        // A listener whose backlog is full: the kernel drops further connection attempts.
        val blackHole = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val queued = List(2) { Socket(blackHole.inetAddress, blackHole.localPort) }
        servers.api.document = JSONObject(servers.document(300)).apply {
            getJSONArray("nodes").getJSONObject(0).put("port", blackHole.localPort)
        }.toString()
        connect()
        assertEquals(ConnectionState.Connected to servers.nodes[1].port, state.status to startedIntents().single().getIntExtra("port", 0))
        queued.forEach(Socket::close)
        blackHole.close()
    }

    @Test
    fun connectFailuresEndDisconnected() {
        servers.api.document = "{\"ttl\": 300, \"nodes\": [" // bad JSON
        connect()
        assertFailed("Connection failed, please retry")
        servers.api.document = servers.document(300)
        servers.nodes.forEach { it.close() } // every node dead
        runBlocking { manager.connect(false) }
        assertFailed("Connection failed, please retry")
        assertEquals(2, events("vpn_connect_failed").size)
        assertTrue(startedIntents().isEmpty())
        connect(remaining = 0)
        assertFailed("Time is up")
    }

    @Test
    fun serviceStartRunsTheEngineAndStopSettlesTheTime() {
        connect()
        val start = startedIntents().single().putExtra("mtu", 9000).putStringArrayListExtra("dns_servers", arrayListOf("::1", "9.9.9.9"))
            .putExtra("password", "p@ss:/0") // reserved characters stay inside the user info
        val controller = Robolectric.buildService(SecureVpnService::class.java, start).create()
        val service = controller.get()
        assertEquals(3, service.onStartCommand(start, 0, 1))
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals("vpn_connection", shadowOf(service).lastForegroundNotification.channelId)
        val key = Engine.insertedKey()
        assertEquals("socks5://user0:p%40ss%3A%2F0@127.0.0.1:${servers.nodes[0].port}" to 1500L, key.proxy to key.mtu)
        assertEquals(listOf("9.9.9.9"), TunBuilder.dnsServers)
        waitFor("engine") { Engine.isRunning() }
        assertEquals("secure-vpn-tun2socks" to "fd://42", service.tunThread.name to key.device)
        time.edit().putLong("active_since_wall_millis", System.currentTimeMillis() - 90_000).commit()
        service.onStartCommand(Intent("com.garvira.vpn.action.STOP"), 0, 2)
        waitFor("engine stop") { !Engine.isRunning() }
        assertTrue(time.getLong("remaining_seconds", 0) in 509L..510L) // 600 s less 90 s connected
        assertEquals("com.garvira.vpn.action.STOPPED", shadowOf(app).broadcastIntents.last().action)
        time.edit().putLong("remaining_seconds", 510).commit()
        controller.destroy() // shuts down again: nothing more deducted
        assertEquals(510L, time.getLong("remaining_seconds", 0))
    }

    @Test
    fun serviceStartWithoutPasswordIsRedelivered() {
        val service = Robolectric.buildService(SecureVpnService::class.java).create().get()
        val start = Intent("com.garvira.vpn.action.START").putExtra("host", "127.0.0.1").putExtra("user", "u").putExtra("port", 1080)
        assertEquals(3, service.onStartCommand(start, 0, 1))
        assertNull(shadowOf(service).lastForegroundNotification)
        assertNull(service.tunThread)
    }

    @Test
    fun disconnectSettlesTimeStopsTheServiceAndIgnoresItsOwnStopped() {
        connect()
        time.edit().putLong("active_since_wall_millis", System.currentTimeMillis() - 60_000).commit()
        startedIntents()
        manager.disconnect(true)
        assertEquals(ConnectionState.Disconnected, state.status)
        assertTrue(time.getLong("remaining_seconds", 0) in 539L..540L)
        assertEquals(0L, time.getLong("active_since_wall_millis", -1))
        assertEquals("com.garvira.vpn.action.STOP", startedIntents().single().action)
        val stopped = Intent("com.garvira.vpn.action.STOPPED").setPackage(app.packageName)
        runBlocking { manager.connect(false) }
        app.sendBroadcast(stopped) // within 3 s of our own stop: ignored
        idle(0)
        assertEquals(ConnectionState.Connected, state.status)
        idle(3_000)
        app.sendBroadcast(stopped) // from elsewhere: disconnects
        idle(0)
        assertEquals(ConnectionState.Disconnected, state.status)
        assertEquals(listOf("true", "false"), events("vpn_disconnected").map { it.msg.substringAfter("user_initiated=").trimEnd('}') })
    }

    @Test
    fun tickerCountsDownWarnsOnceAndDisconnectsAtZero() {
        remoteConfig("{\"notify_warn_seconds\": 2}")
        ActivityCallbacks.startedCount = 0 // in the background
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val seen = CopyOnWriteArrayList<VpnSessionState>()
        val watcher = CoroutineScope(Dispatchers.Default)
        connect(remaining = 3)
        watcher.launch { manager.stateObservable.collect { seen += it } }
        waitFor("time up") { events("notify_expire_show").isNotEmpty() } // onStateChanged, after the disconnect
        watcher.cancel()
        assertEquals(ConnectionState.Disconnected, state.status)
        val ticks = seen.filter { it.status == ConnectionState.Connected }.map { listOf(it.remainingSeconds, it.downloadBytesPerSecond, it.uploadBytesPerSecond) }
        assertEquals(listOf(3L, 41_900L, 15_200L), ticks[0])
        assertEquals(listOf(2L, 38_900L, 16_400L), ticks[1]) // traffic swings each tick
        assertEquals(0L, time.getLong("remaining_seconds", -1))
        assertEquals(1 to 1, events("notify_warning_show").size to events("notify_expire_show").size)
    }

    @Test
    fun expiredSessionEndsWhenItsGraceEnds() {
        connect(remaining = 0, force = true)
        assertEquals(ConnectionState.Connected to 30L, state.status to state.rewardPlaybackGraceSeconds)
        waitFor("a tick") { state.rewardPlaybackGraceSeconds == 29L }
        assertEquals(0L, time.getLong("active_since_wall_millis", 0)) // no clock on expired time
        manager.state.update { it.copy(rewardPlaybackGraceSeconds = 1) } // as 28 s later
        waitFor("grace end") { state.status == ConnectionState.Disconnected }
    }

    @Test
    fun rewardTimeTurnsAnExpiredSessionIntoATimedOne() {
        connect(remaining = 0, force = true)
        manager.addRewardTime(10)
        assertEquals(listOf(600L, 0L, null), listOf(state.remainingSeconds, state.rewardPlaybackGraceSeconds, state.lastError))
        assertFalse(manager.rewardPlayback)
        assertTrue(time.getLong("active_since_wall_millis", 0) > 0)
        assertEquals(listOf(1, 1), listOf(events("reward_earned").size, events("time_added").size))
    }

    @Test
    fun selectSwitchAndFastNodeUnlock() {
        val fast = NodeCatalog.defaults[1]
        val de = ServerNode("DE 1", "DE")
        connect(remaining = 0)
        manager.selectNode(fast)
        assertEquals(fast, state.selectedNode)
        assertFalse(manager.isNodeUsable(fast))
        manager.unlockFastNode(NodeCatalog.defaults[2], 1)
        idle(60_000)
        assertFalse(manager.isNodeUsable(NodeCatalog.defaults[2])) // the unlock lapsed
        manager.unlockFastNode(fast, 5)
        assertTrue(manager.isNodeUsable(fast))
        manager.addRewardTime(10)
        runBlocking { manager.connect(false) }
        assertEquals(servers.nodes[0].port, startedIntents().last().getIntExtra("port", 0)) // the fast node
        runBlocking { manager.switchNode(de) }
        assertEquals(ConnectionState.Connected to servers.nodes[2].port, state.status to startedIntents().last().getIntExtra("port", 0))
        servers.nodes.forEach { it.close() }
        runBlocking { manager.switchNode(fast) }
        assertEquals(listOf(ConnectionState.Connected, de, "Couldn't reach US. Try another server."), listOf(state.status, state.selectedNode, state.lastError))
        assertFalse(manager.isNodeUsable(fast)) // the switch used the unlock up
    }

    @Test
    fun healthProbesRefreshOnDeadNodeOrTtlAndDisconnectAfterTwoFailures() {
        servers.api.document = servers.document(20)
        connect()
        startedIntents()
        servers.nodes[0].close()
        idle(15_000)
        waitFor("refresh to node 1") { startedIntents().any { it.getIntExtra("port", 0) == servers.nodes[1].port } }
        idle(30_000) // list expired, node healthy
        waitFor("refresh on ttl") { startedIntents().any { it.getIntExtra("port", 0) == servers.nodes[1].port } }
        assertEquals(2, servers.api.hits.get())
        servers.nodes.forEach { it.close() }
        idle(15_000)
        waitFor("first failed probe") { events("vpn_connect_failed").size == 1 }
        assertEquals(ConnectionState.Connected, state.status)
        idle(15_000)
        waitFor("second failed probe") { state.status == ConnectionState.Disconnected }
        assertFailed("Connection failed, please retry")
    }
}
