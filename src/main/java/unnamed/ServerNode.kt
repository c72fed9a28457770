/*
 * Models server nodes as values, provides the built-in list used before a node list is fetched,
 * and defines the connection states. id, country and isSmart are aliases of name, region and
 * isAuto, so they always agree.
 */
package unnamed

/**
 * A server node as the app lists and selects it: [name] identifies it (unlocks are keyed by it),
 * [region] is its country code ("AUTO" for the automatic choice), [endpoint] and [label] come
 * from the node list once it is fetched.
 */
data class ServerNode(
    val name: String,
    val region: String,
    val isFast: Boolean = false,
    val isAuto: Boolean = false,
    val endpoint: String? = null,
    val label: String? = null,
) {
    val id: String
        get() = name

    val country: String
        get() = region

    /** The automatic ("smart") choice. */
    val isSmart: Boolean
        get() = isAuto

    /** A short text naming the node for events, such as "US Fast 1 (US)". */
    fun describe(): String = "${label?.takeIf { it.isNotBlank() } ?: name} ($region)"
}

/** The server list before any node list is fetched: the automatic choice, then US nodes. */
object NodeCatalog {
    /**
     * The same instance is the first element of defaults.
     */
    val placeholder: ServerNode = ServerNode(name = "Auto", region = "AUTO", isAuto = true)

    val defaults: List<ServerNode> = listOf(
        placeholder,
        ServerNode(name = "US Fast 1", region = "US", isFast = true),
        ServerNode(name = "US Fast 2", region = "US", isFast = true),
        ServerNode(name = "US 1", region = "US"),
        ServerNode(name = "US 2", region = "US"),
        ServerNode(name = "US 3", region = "US"),
    )
}

enum class ConnectionState {
    Disconnected,
    Connecting,
    Connected,
}

/** Connecting or Connected. */
fun VpnSessionState.isActive(): Boolean =
    status == ConnectionState.Connecting || status == ConnectionState.Connected
