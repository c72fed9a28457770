/*
 * Immutable snapshot of a VPN session: status, chosen server, timers, traffic rates and the last
 * error.
 */
package unnamed

data class VpnSessionState(
    val status: ConnectionState,
    val selectedNode: ServerNode,
    val remainingSeconds: Long,
    val rewardPlaybackGraceSeconds: Long,
    val downloadBytesPerSecond: Long,
    val uploadBytesPerSecond: Long,
    val lastError: String?,
) {
    val isConnected: Boolean
        get() = status == ConnectionState.Connected
}
