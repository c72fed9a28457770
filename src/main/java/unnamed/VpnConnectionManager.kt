/*
 * Manages one VPN session: picks a SOCKS5 proxy node, checks it with a live handshake, starts or
 * stops SecureVpnService, and counts down the user's paid time. connect and switchNode fetch the
 * node list (cached by its TTL), rank candidates with selectFailoverNode and hand the winner to
 * startVpnService through resolveProxyNode. After a connect, startMonitor launches a loop that
 * calls ensureNodeHealthy every 5 seconds, and that loop may call refreshConnection or disconnect.
 * Remaining time is kept in TimeStore prefs as a stored total plus an "active_since_wall_millis"
 * anchor that connect sets and disconnect clears. All UI-facing state goes out through stateFlow
 * and nodeListFlow.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import com.garvira.vpn.SecureVpnApplication
import com.garvira.vpn.core.vpn.SecureVpnService
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class VpnConnectionManager(
    private val app: SecureVpnApplication,
    private val remoteConfig: AppRemoteConfig,
    private val configSource: ProxyConfigSource,
    private val analytics: Analytics,
    private val crashReporter: ErrorReporter,
    override val notifier: PushRecallManager
) : UsageTracker {
    /**
     * SupervisorJob keeps one failed monitor coroutine from cancelling the scope, so a later
     * startMonitor can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Maps a fast node's name to the elapsedRealtime millisecond at which its unlock ends;
     * isNodeUsable prunes expired entries.
     */
    private val unlockedUntil = ConcurrentHashMap<String, Long>()
    private val timeStore = TimeStore(app)
    private val connectMutex = Mutex()
    private var refreshJob: Job? = null
    /**
     * Last fetched config, reused by fetchNodeList until its TTL runs out; null means nothing
     * fetched yet, which ensureNodeHealthy treats as expired.
     */
    private var nodeList: ProxyConfig? = null
    private var nodeListTimestamp: Long = 0L
    private var currentNode: ProxyNode? = null
    private var lastHealthCheck: Long = 0
    private var lastRefreshTime: Long = 0
    /**
     * Counts failed probes in a row; refreshConnection disconnects only once this reaches 2 for a
     * node-unusable reason.
     */
    private var consecutiveFailures = 0
    /**
     * True while connected with allowExpired and no time left; exposed as rewardPlayback and gives
     * a 30-second grace in the state.
     */
    private var timeExpired = false
    /**
     * elapsedRealtime of the last disconnect; the STOPPED receiver ignores broadcasts that arrive
     * within 3000 ms of it.
     */
    private var lastStopTime: Long = 0

    private var connectStartTime: Long = 0

    /**
     * elapsedRealtime of the last successful connect, or 0 when there has been none since the last
     * disconnect.
     */
    private var connectedAt: Long = 0

    private val stateFlow: MutableStateFlow<VpnSessionState>
    private val nodeListFlow: MutableStateFlow<List<ServerNode>>
    val stateObservable: StateFlow<VpnSessionState>
    val nodeListObservable: StateFlow<List<ServerNode>>
    override val state: MutableStateFlow<VpnSessionState> get() = stateFlow
    override val rewardPlayback: Boolean get() = timeExpired
    override val quotaStore: TimeStore get() = timeStore

    init {
        // Remote config gives minutes, so 30 becomes 1800 seconds; a negative value is stored as
        // 0.
        val initialSeconds = remoteConfig.getLongValue("vpn_initial_time_minutes") * 60
        // Writes the starting balance only on the first run, while the "initialized" flag is
        // false, so later launches keep the saved remaining time.
        timeStore.prefs.takeIf { !it.getBoolean("initialized", false) }?.edit()
            ?.putBoolean("initialized", true)
            ?.putLong("remaining_seconds", initialSeconds.coerceAtLeast(0))
            ?.putLong("active_since_wall_millis", 0)
            ?.apply()
        stateFlow = MutableStateFlow(
            VpnSessionState(
                status = ConnectionState.Disconnected,
                selectedNode = NodeCatalog.placeholder,
                remainingSeconds = timeStore.currentRemainingSeconds(),
                rewardPlaybackGraceSeconds = 0,
                downloadBytesPerSecond = 0,
                uploadBytesPerSecond = 0,
                lastError = null
            )
        )
        nodeListFlow = MutableStateFlow(NodeCatalog.defaults)
        stateObservable = stateFlow.asStateFlow()
        nodeListObservable = nodeListFlow.asStateFlow()

        // Handles a stop that comes from the service side; the 3000 ms window skips the broadcast
        // that our own disconnect triggers, so disconnect does not run twice.
        val stoppedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val now = SystemClock.elapsedRealtime()
                if (now - lastStopTime >= 3000) {
                    disconnect(userInitiated = false)
                }
            }
        }
        val filter = IntentFilter("com.garvira.vpn.action.STOPPED")
        // From API 33 (Tiramisu) a runtime receiver must declare whether it is exported; older
        // versions have only the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(stoppedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(stoppedReceiver, filter)
        }
    }

    /**
     * Runs until refreshJob is cancelled; the 5-second tick only decides how often to check, since
     * ensureNodeHealthy limits probes to one every 15 seconds.
     */
    private suspend fun monitorNodeHealth() {
        while (currentCoroutineContext().isActive) {
            delay(5000)
            ensureNodeHealthy()
        }
    }

    override suspend fun checkNodeStatuses() = ensureNodeHealthy()

    /**
     * Does nothing unless the state is Connected and a node is set.
     */
    private suspend fun ensureNodeHealthy() {
        if (stateFlow.value.status != ConnectionState.Connected) return
        val node = currentNode ?: return
        val now = SystemClock.elapsedRealtime()
        // The list counts as expired when no list is cached, or when a non-negative TTL has
        // passed; for example, a TTL of 60 expires 60_000 ms after the fetch.
        val expired = nodeList?.let { config ->
            val ttl = config.ttlSeconds
            ttl >= 0 && SystemClock.elapsedRealtime() - nodeListTimestamp >= ttl * 1000
        } ?: true
        val shouldProbe = now - lastHealthCheck >= 15_000
        val shouldRefresh = now - lastRefreshTime >= 30_000
        // Returns early when the list is still valid and a probe is not yet due.
        if (!expired && !shouldProbe) return
        var healthy = true
        if (shouldProbe) {
            lastHealthCheck = now
            healthy = runInBackground { probeNode(node) }
            if (healthy) {
                consecutiveFailures = 0
            } else {
                consecutiveFailures++
            }
        }
        // An unhealthy node always triggers a refresh, while a list that is only expired waits
        // until 30 seconds have passed since the last refresh. For example, if the list is
        // expired, the node is healthy and the last refresh was 10 s ago, nothing happens.
        if (expired || !healthy) {
            if (!expired || !healthy || shouldRefresh) {
                refreshConnection(
                    when {
                        expired && !healthy -> "ttl_expired_and_node_unusable"
                        expired -> "ttl_expired"
                        else -> "node_unusable"
                    }
                )
            }
        }
    }

    /**
     * Blocks on socket I/O, so every caller runs it through runInBackground on Dispatchers.IO.
     */
    private fun probeNode(node: ProxyNode): Boolean {
        // The address the node is asked to reach is the setting securevpn.probe.target (host:port)
        // when given, so a run can keep it on this machine.
        val target = System.getProperty("securevpn.probe.target")?.split(":") ?: listOf("1.1.1.1", "80")
        return socks5Connect(target[0], target[1].toInt(), node)
    }

    private suspend fun <T> runInBackground(block: suspend () -> T): T {
        return withContext(Dispatchers.IO) { block() }
    }

    /**
     * Performs a SOCKS5 handshake with username/password authentication against the node and asks
     * it to CONNECT to host:port. The result is true only if every step answers as expected. Any
     * socket error, timeout or early end of stream is caught and returns false.
     */
    private fun socks5Connect(host: String, port: Int, node: ProxyNode): Boolean {
        val timeoutMs = remoteConfig.getLongValue("vpn_proxy_probe_timeout_ms").toInt()
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(node.host, node.port), timeoutMs)
                // The same remote timeout bounds both the TCP connect and each blocking read.
                socket.soTimeout = timeoutMs
                val stream = socket.getOutputStream()
                // Greeting: version 5, one method offered, method 2 (username/password). The
                // server must choose method 2.
                stream.write(byteArrayOf(5, 1, 2))
                stream.flush()
                val greeting = readExactly(socket.getInputStream(), 2)
                if (greeting[0].toInt() != 5 || greeting[1].toInt() != 2) return false
                // Username/password subnegotiation: version 1 followed by a length-prefixed user.
                // OutputStream.write(Int) sends only the low byte, so the password length goes out
                // as one byte.
                stream.write(byteArrayOf(1, node.user.length.toByte()))
                stream.write(node.user.toByteArray())
                stream.write(node.password.length)
                stream.write(node.password.toByteArray())
                stream.flush()
                val auth = readExactly(socket.getInputStream(), 2)
                // Status 0 in the subnegotiation reply means the credentials were accepted.
                if (auth[0].toInt() != 1 || auth[1].toInt() != 0) return false
                val hostBytes = host.toByteArray()
                // CONNECT request with address type 3 (domain name), so the proxy resolves the
                // host itself; the port follows as two bytes, high byte first.
                stream.write(byteArrayOf(5, 1, 0, 3, hostBytes.size.toByte()))
                stream.write(hostBytes)
                stream.write(port shr 8)
                stream.write(port and 255)
                stream.flush()
                // Only VER, REP, RSV and ATYP are read; REP 0 means the proxy reached the target,
                // and the bound address that follows is not read.
                val reply = readExactly(socket.getInputStream(), 4)
                reply[1].toInt() == 0
            }
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun resolveHost(host: String): InetAddress {
        return runInBackground { InetAddress.getByName(host) }
    }

    /**
     * Builds a ranked candidate list and returns the first candidate that passes a probe. The
     * order is: exact name match, then fast nodes in the region (only if the target is fast and
     * unlocked), then any node in the region, then all nodes. When the target is fast but locked,
     * fast nodes are left out of the last group. The method throws if no probed candidate works.
     */
    private suspend fun selectFailoverNode(
        config: ProxyConfig,
        targetNode: ServerNode
    ): ProxyNode {
        // A fast node that is locked is swapped for the placeholder, so a locked fast server is
        // never matched by name.
        val effectiveTarget = if (targetNode.isFast && !isNodeUsable(targetNode)) {
            NodeCatalog.placeholder
        } else {
            targetNode
        }
        // Auto targets, and a region of "AUTO", give no region filter, so both region steps add
        // nothing.
        val targetRegion = if (effectiveTarget.isAuto) null else effectiveTarget.region.takeIf { it != "AUTO" }
        val allNodes = config.nodes
        val candidateNodes = mutableListOf<ProxyNode>()
        candidateNodes.addAll(allNodes.filter { nodeKey(it) == effectiveTarget.name })
        if (targetNode.isFast && isNodeUsable(targetNode)) {
            candidateNodes.addAll(allNodes.filter {
                targetRegion != null && it.country.equals(targetRegion, true) && it.type.equals("fast", true)
            })
        }
        candidateNodes.addAll(allNodes.filter {
            targetRegion != null && it.country.equals(targetRegion, true)
        })
        candidateNodes.addAll(allNodes.filter {
            !(targetNode.isFast && !isNodeUsable(targetNode) && it.type.equals("fast", true))
        })
        // distinctBy keeps the first occurrence, so each node keeps its highest rank.
        val uniqueCandidates = candidateNodes.distinctBy { nodeKey(it) }
        // Caps the number of probes; for example, with 3 attempts and 5 candidates only the first
        // 3 are tried. A setting of 0 or less still allows 1.
        val maxAttempts = remoteConfig.getLongValue("vpn_failover_max_attempts").toInt().coerceAtLeast(1)
        for (candidate in uniqueCandidates.take(maxAttempts)) {
            if (runInBackground { probeNode(candidate) }) {
                return candidate
            }
        }
        throw IllegalStateException("No usable proxy nodes")
    }

    private fun startVpnService(node: ProxyNode, tunnelIp: InetAddress) {
        app.startForegroundService(
            Intent(app, SecureVpnService::class.java).apply {
                action = "com.garvira.vpn.action.START"
                putExtra("host", tunnelIp.hostAddress)
                // The already resolved proxy IP is passed as both the tunnel host and the host to
                // exclude from the tunnel.
                putExtra("bypass_host", tunnelIp.hostAddress)
                putExtra("port", node.port)
                putExtra("user", node.user)
                putExtra("password", node.password)
                // Clamps the MTU to the 1280–1500 range: 9000 becomes 1500 and 0 becomes 1280.
                putExtra("mtu", remoteConfig.getLongValue("vpn_mtu").toInt().coerceIn(1280, 1500))
                // Splits the configured DNS list, trims each entry and drops blanks; if nothing is
                // left, for example with " , ", the built-in default list is used.
                putStringArrayListExtra(
                    "dns_servers",
                    ArrayList(
                        remoteConfig.getStringValue("vpn_dns_servers", "8.8.8.8,1.1.1.1,223.5.5.5")
                            .split(",")
                            .map { it.trim() }
                            .filter { part -> part.isNotBlank() }.takeIf { it.isNotEmpty() }
                            ?: "8.8.8.8,1.1.1.1,223.5.5.5".split(",")
                    )
                )
            }
        )
    }

    /**
     * Adds reward minutes to the balance as seen at this moment. When connected, the anchor moves
     * to now; otherwise it is cleared, matching how connect and disconnect write it. It also ends
     * any expired-time grace. Negative minutes add nothing to the balance, but the raw value is
     * still logged.
     */
    fun addRewardTime(minutes: Long) {
        val seconds = minutes * 60
        val isConnected = stateFlow.value.isConnected
        val now = System.currentTimeMillis()
        val staticPrefs = timeStore.prefs
        val newTotal = timeStore.remainingSecondsAt(now) + seconds.coerceAtLeast(0)
        staticPrefs.edit()
            .putLong("remaining_seconds", newTotal)
            .putLong("active_since_wall_millis", if (isConnected) now else 0)
            .apply()
        timeExpired = false
        stateFlow.update {
            it.copy(remainingSeconds = newTotal, rewardPlaybackGraceSeconds = 0, lastError = null)
        }
        analytics.logEvent(
            "reward_earned", mapOf("reward_minutes" to minutes)
        )
        analytics.logEvent(
            "time_added",
            mapOf(
                "added_min" to minutes,
                "total_remaining_sec" to newTotal
            )
        )
    }

    suspend fun connect(
        allowExpired: Boolean
    ) {
        val current = stateFlow.value
        // Does nothing while Connecting or Connected. Otherwise it needs remaining time or
        // allowExpired.
        if (current.status != ConnectionState.Connecting) {
            if (current.status != ConnectionState.Connected) {
                if (current.remainingSeconds > 0 || allowExpired) {
                    val target = current.selectedNode
                    analytics.logEvent(
                        "vpn_connect_requested",
                        mapOf("node" to target.name)
                    )
                    analytics.logEvent(
                        "connecting",
                        mapOf("server" to target.describe())
                    )
                    connectStartTime = SystemClock.elapsedRealtime()
                    stateFlow.update { it.copy(status = ConnectionState.Connecting, lastError = null) }
                    // runCatching also catches the TimeoutCancellationException from withTimeout,
                    // so a timed-out connect goes through onConnectFailed and returns with the
                    // state Disconnected.
                    val node = runCatching {
                        runWithConnectTimeout {
                            resolveProxyNode(target)
                        }
                    }.getOrElse { error ->
                        onConnectFailed(error, current)
                        return
                    }
                    currentNode = node
                    connectedAt = SystemClock.elapsedRealtime()
                    lastHealthCheck = SystemClock.elapsedRealtime()
                    consecutiveFailures = 0
                    // Records whether this session runs on expired time; in that case the stored
                    // anchor is left alone.
                    timeExpired = allowExpired && stateFlow.value.remainingSeconds <= 0
                    if (!timeExpired) {
                        val now = System.currentTimeMillis()
                        val staticPrefs = timeStore.prefs
                        // Sets the anchor only if none is stored, so a running session's start
                        // time is not moved forward.
                        if (staticPrefs.getLong("active_since_wall_millis", 0) <= 0) {
                            staticPrefs.edit().putLong("active_since_wall_millis", now).apply()
                        }
                    }
                    stateFlow.update {
                        it.copy(
                            status = ConnectionState.Connected,
                            selectedNode = it.selectedNode.copy(region = node.country),
                            remainingSeconds = timeStore.currentRemainingSeconds(),
                            rewardPlaybackGraceSeconds = if (timeExpired) 30 else 0,
                            downloadBytesPerSecond = 41_900,
                            uploadBytesPerSecond = 15_200
                        )
                    }
                    analytics.logEvent(
                        "vpn_connected",
                        mapOf("country" to node.country, "host" to node.host)
                    )
                    val connectElapsed = (SystemClock.elapsedRealtime() - connectStartTime).coerceAtLeast(0L)
                    analytics.logEvent(
                        "connect_success",
                        mapOf(
                            "server" to stateFlow.value.selectedNode.describe(),
                            "country" to node.country,
                            "exit_ip" to node.host,
                            "connect_ms" to connectElapsed
                        )
                    )
                    val remaining = stateFlow.value.remainingSeconds
                    notifier.expiryCheckPending = false
                    // The cast requires notifier.handler to be an AppRemoteConfig; debugChecks is
                    // true when the balance is above the notify_warn_seconds threshold.
                    notifier.debugChecks = remaining > (notifier.handler as AppRemoteConfig).getLongValue("notify_warn_seconds")
                    startMonitor()
                } else {
                    stateFlow.update { it.copy(lastError = "Time is up") }
                }
            }
        }
    }

    /**
     * Returns the state to Disconnected with a retry message; the failover_count field carries the
     * configured vpn_failover_max_attempts value.
     */
    private fun onConnectFailed(error: Throwable, current: VpnSessionState) {
        crashReporter.report(
            error,
            mapOf("operation" to "vpn_connect")
        )
        stateFlow.update { it.copy(status = ConnectionState.Disconnected, lastError = "Connection failed, please retry") }
        analytics.logEvent(
            "vpn_connect_failed",
            mapOf("error" to (error.message ?: error.javaClass.simpleName))
        )
        analytics.logEvent(
            "connect_fail",
            mapOf(
                "server" to current.selectedNode.describe(),
                "reason" to (error.message ?: error.javaClass.simpleName),
                "failover_count" to remoteConfig.getLongValue("vpn_failover_max_attempts").toInt()
            )
        )
    }

    override fun disconnect(
        userInitiated: Boolean
    ) {
        val current = stateFlow.value
        // Cancels the ticker and the health monitor together, since startMonitor runs both in one
        // job.
        refreshJob?.cancel(); refreshJob = null
        val now = System.currentTimeMillis()
        var remaining: Long

        // An expired-time session only reads the stored balance; otherwise the balance up to now
        // is saved and the anchor cleared, which stops the countdown.
        if (timeExpired) {
            remaining = timeStore.currentRemainingSeconds()
        } else {
            remaining = timeStore.remainingSecondsAt(now)
            val staticPrefs = timeStore.prefs
            staticPrefs.edit()
                .putLong("remaining_seconds", remaining)
                .putLong("active_since_wall_millis", 0)
                .apply()
        }
        timeExpired = false
        currentNode = null
        lastHealthCheck = 0
        consecutiveFailures = 0
        // Set before the service is stopped so the STOPPED broadcast it causes falls inside the
        // receiver's 3000 ms skip window.
        lastStopTime = SystemClock.elapsedRealtime()
        runCatching {
            // Sends the STOP action and also calls stopService. A failure to deliver the action is
            // reported, while a stopService failure is ignored.
            app.startService(
                Intent(app, SecureVpnService::class.java).apply {
                    action = "com.garvira.vpn.action.STOP"
                }
            )
        }.onFailure { error ->
            crashReporter.report(
                error,
                mapOf("operation" to "vpn_stop_service_action")
            )
        }
        runCatching { app.stopService(Intent(app, SecureVpnService::class.java)) }
        stateFlow.update {
            it.copy(
                status = ConnectionState.Disconnected,
                remainingSeconds = remaining,
                rewardPlaybackGraceSeconds = 0,
                downloadBytesPerSecond = 0,
                uploadBytesPerSecond = 0
            )
        }
        analytics.logEvent(
            "vpn_disconnected",
            mapOf("user_initiated" to userInitiated)
        )

        // A connectedAt of 0 means no connection since the last disconnect, so the reported
        // duration is 0.
        val disconnectElapsed = if (connectedAt > 0) {
            // Whole seconds since connectedAt; a negative difference is reported as 0.
            val delta = (SystemClock.elapsedRealtime() - connectedAt) / 1000
            if (delta >= 0) delta else 0L
        } else {
            0L
        }
        connectedAt = 0
        analytics.logEvent(
            "disconnect_success",
            mapOf(
                "connected_sec" to disconnectElapsed
            )
        )
        // Passes the status and balance from before the disconnect, captured at entry, not the new
        // Disconnected state.
        notifier.onStateChanged(current.status, current.remainingSeconds, userInitiated)
    }

    private suspend fun fetchNodeList(
        forceRefresh: Boolean,
        bypassCache: Boolean
    ): ProxyConfig {
        val cached = nodeList
        if (!bypassCache && cached != null) {
            val ttl = cached.ttlSeconds
            // A negative TTL never expires; otherwise the cache holds while its age is under ttl ×
            // 1000 ms, so with TTL 60 a 59_000 ms old list is reused.
            val cacheValid = ttl < 0 || SystemClock.elapsedRealtime() - nodeListTimestamp < ttl * 1000
            if (cacheValid) {
                return cached
            }
        }
        val fresh = withContext(Dispatchers.IO) {
            fetchProxyConfig(configSource, forceRefresh)
        }
        // A new fetch resets the TTL clock and republishes the server list.
        nodeList = fresh
        nodeListTimestamp = SystemClock.elapsedRealtime()
        nodeListFlow.value = buildServerList(fresh)
        return fresh
    }

    suspend fun refreshNodeList(
        forceRefresh: Boolean
    ): List<ServerNode> {
        // Republishes even when fetchNodeList returned the cached list, because fetchNodeList
        // publishes only after a new fetch.
        val fresh = buildServerList(fetchNodeList(forceRefresh, false))
        nodeListFlow.value = fresh
        return fresh
    }

    private fun nodeKey(node: ProxyNode): String {
        return "proxy:${node.country.lowercase()}:${node.host}:${node.port}:${node.user}"
    }

    /**
     * Fills the fixed default catalog with endpoints, using US/USA nodes first (or all nodes if
     * there are none), with fast nodes before standard ones. Auto entries stay unchanged. Entry i
     * takes ordered node max(i − 1, 0), so with defaults [auto, A, B], A gets ordered[0] and B
     * gets ordered[1]. An index past the end gives a null endpoint and label.
     */
    private fun buildServerList(config: ProxyConfig): List<ServerNode> {
        val nodes = config.nodes
        var usNodes = nodes.filter { it.country.equals("US", true) || it.country.equals("USA", true) }
        if (usNodes.isEmpty()) {
            usNodes = nodes
        }
        val fastNodes = usNodes.filter { it.type.equals("fast", true) }
        val standardNodes = usNodes.filterNot { it.type.equals("fast", true) }
        var orderedNodes = fastNodes + standardNodes
        if (orderedNodes.isEmpty()) {
            orderedNodes = nodes
        }
        return NodeCatalog.defaults.mapIndexed { index, defaultNode ->
            if (defaultNode.isAuto) {
                defaultNode
            } else {
                val matched = orderedNodes.getOrNull(maxOf(index - 1, 0))
                defaultNode.copy(
                    endpoint = matched?.let { "${it.host}:${it.port}" },
                    label = matched?.label?.takeIf(String::isNotBlank)
                )
            }
        }
    }

    /**
     * Non-fast nodes are always usable. A fast node is usable only while it has an unexpired
     * unlock, and expired unlocks are pruned on each call.
     */
    fun isNodeUsable(node: ServerNode): Boolean {
        if (!node.isFast) return true
        val now = SystemClock.elapsedRealtime()
        unlockedUntil.entries.removeAll { it.value <= now }
        val expiry = unlockedUntil[node.name]
        return expiry != null && now < expiry
    }

    private suspend fun refreshConnection(reason: String) {
        // tryLock makes a second refresh return at once instead of waiting behind a running one.
        if (!connectMutex.tryLock()) return
        try {
            if (stateFlow.value.status != ConnectionState.Connected) return
            val target = stateFlow.value.selectedNode
            // Set before the attempt, so a failed refresh also counts toward the 30-second limit
            // in ensureNodeHealthy.
            lastRefreshTime = SystemClock.elapsedRealtime()
            val error = runCatching {
                runWithConnectTimeout {
                    // On success the node is swapped and the service is restarted with it, because
                    // resolveProxyNode calls startVpnService.
                    currentNode = resolveProxyNode(target)
                }
            }.exceptionOrNull()
            if (error == null) return
            crashReporter.report(
                error,
                mapOf("operation" to "vpn_refresh_connection", "reason" to reason)
            )
            analytics.logEvent(
                "vpn_connect_failed",
                mapOf("error" to (error.message ?: error.javaClass.simpleName), "refresh_reason" to reason)
            )
            val nodeUnusable = reason == "node_unusable" || reason == "ttl_expired_and_node_unusable"
            // Disconnects only on at least a second probe failure in a row; a failure caused only
            // by an expired list keeps the old node.
            if (nodeUnusable && consecutiveFailures >= 2) {
                disconnect(userInitiated = false)
                // Set after disconnect because disconnect does not touch lastError.
                stateFlow.update { it.copy(lastError = "Connection failed, please retry") }
            }
        } finally {
            connectMutex.unlock()
        }
    }

    fun selectNode(node: ServerNode) {
        stateFlow.update { it.copy(selectedNode = node, lastError = null) }
        analytics.logEvent(
            "node_selected",
            mapOf("node" to node.name, "is_fast" to node.isFast)
        )
    }

    private fun startMonitor() {
        refreshJob?.cancel()
        refreshJob = scope.launch { UsageTracker.startTicker(this@VpnConnectionManager, this); monitorNodeHealth() }
    }

    /**
     * When not connected, this only changes the selection. When connected, it shows Connecting and
     * tries the new node within the connect timeout; on failure it restores the previous state
     * with an error message.
     */
    suspend fun switchNode(node: ServerNode) {
        if (stateFlow.value.status != ConnectionState.Connected) {
            selectNode(node)
            return
        }
        val previous = stateFlow.value
        stateFlow.update {
            it.copy(
                status = ConnectionState.Connecting,
                selectedNode = node,
                lastError = null
            )
        }
        runCatching {
            runWithConnectTimeout {
                currentNode = resolveProxyNode(node)
                stateFlow.update { it.copy(status = ConnectionState.Connected) }
            }
        }.onFailure { error ->
            crashReporter.report(
                error,
                mapOf("operation" to "vpn_switch_node", "node" to node.name)
            )
            // Falls back to the state from before the switch, only adding the error
            stateFlow.update {
                previous.copy(lastError = "Couldn't reach ${node.country}. Try another server.")
            }
        }
        // The node's fast unlock is removed after the attempt whether it worked or not, so each
        // unlock is spent on one switch.
        unlockedUntil.remove(node.name)
        // A failed switch restores the previous state, which is still Connected, so the monitor is
        // restarted in that case too.
        if (stateFlow.value.isConnected) startMonitor()
    }

    fun unlockFastNode(
        node: ServerNode,
        minutes: Long
    ) {
        // The expiry is on the elapsedRealtime clock, so 5 minutes gives now + 300_000 ms; calling
        // again for the same node replaces the old expiry.
        val expiry = minutes * 60_000L + SystemClock.elapsedRealtime()
        unlockedUntil[node.name] = expiry
        analytics.logEvent(
            "fast_node_unlocked",
            mapOf(
                "unlock_minutes" to minutes,
                "node" to node.name,
                "scope" to "selected"
            )
        )
    }

    private suspend fun <T> runWithConnectTimeout(
        block: suspend () -> T
    ): T {
        // A configured value of 0 or less is raised to 1 second (1000 ms).
        val timeoutSeconds = remoteConfig.getLongValue("vpn_connect_timeout_seconds").coerceAtLeast(1L)
        return withTimeout(timeoutSeconds * 1000L) {
            block()
        }
    }

    /**
     * Uses the cached list while its TTL holds, picks a working node, resolves its host on IO and
     * starts the service with that IP; any step may throw to the caller.
     */
    private suspend fun resolveProxyNode(selectedNode: ServerNode): ProxyNode {
        val fetched = fetchNodeList(false, false)
        val node = selectFailoverNode(fetched, selectedNode)
        startVpnService(node, resolveHost(node.host))
        return node
    }

    companion object {
        /**
         * Loops because InputStream.read may return fewer bytes than asked for. End of stream
         * throws, and socks5Connect turns that into false.
         */
        fun readExactly(stream: InputStream, size: Int): ByteArray {
            val buffer = ByteArray(size)
            var offset = 0

            while (offset < size) {
                val read = stream.read(buffer, offset, size - offset)
                if (read < 0) {
                    throw IllegalStateException("Unexpected end of SOCKS response")
                }
                offset += read
            }
            return buffer
        }
    }
}
