/*
 * Holds a proxy node list parsed from JSON, a session time balance kept in preferences, and the
 * source a JSON document is fetched from. RemoteJsonSource builds a URL whose handler sets a
 * chosen SSLSocketFactory on each HTTPS connection, and trusting makes such a factory from one
 * certificate file.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

/** One SOCKS5 node of the node list. [type] is "fast" for the fast nodes. */
data class ProxyNode(
    val country: String,
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val type: String,
    val label: String,
)

/** The node list and how long it may be cached ([ttlSeconds]; negative keeps it forever). */
data class ProxyConfig(val nodes: List<ProxyNode>, val ttlSeconds: Long) {
    companion object {
        /**
         * Reads `{"ttl": 300, "nodes": [{"country", "host", "port", "user", "password", "type",
         * "label"}]}`. A node without host, port, user or password, or a document without nodes,
         * throws a JSONException.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): ProxyConfig {
            // A missing or non-array nodes field throws; an empty array gives a config with no
            // nodes.
            val array = json.getJSONArray("nodes")
            val nodes = (0 until array.length()).map { i ->
                val node = array.getJSONObject(i)
                ProxyNode(
                    country = node.optString("country", ""),
                    host = node.getString("host"),
                    port = node.getInt("port"),
                    user = node.getString("user"),
                    password = node.getString("password"),
                    type = node.optString("type", "free"),
                    label = node.optString("label", ""),
                )
            }
            // Without a ttl field the list may be cached for 300 seconds.
            return ProxyConfig(nodes, json.optLong("ttl", 300L))
        }
    }
}

/**
 * The session time balance in the "VpnTime" preferences (the same file SecureVpnService settles):
 * `remaining_seconds` as of `active_since_wall_millis`, which is 0 while the clock is stopped.
 */
class TimeStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("VpnTime", Context.MODE_PRIVATE)

    /** The balance at [nowMillis]: the stored seconds less the whole seconds run since the clock started, never below 0. */
    fun remainingSecondsAt(nowMillis: Long): Long {
        val base = prefs.getLong("remaining_seconds", 0L)
        val since = prefs.getLong("active_since_wall_millis", 0L)
        // Example: 600 seconds stored and a clock started 90.5 seconds ago give 90 used and 510
        // left. A start time after nowMillis counts as 0 used, and a stored 0 means the clock is
        // stopped, so the stored seconds come back whole.
        val used = if (since > 0L) (nowMillis - since).coerceAtLeast(0L) / 1000L else 0L
        return (base - used).coerceAtLeast(0L)
    }

    fun currentRemainingSeconds(): Long = remainingSecondsAt(System.currentTimeMillis())
}

/**
 * Where a JSON document is fetched from. With a [socketFactory], HTTPS connections to [url] use it
 * (and so trust what it trusts); without one they use the platform's.
 */
class RemoteJsonSource(val url: String, val socketFactory: SSLSocketFactory? = null) {
    override fun toString(): String = url

    companion object {
        @JvmStatic
        fun urlOf(source: RemoteJsonSource): URL {
            // Without a factory the URL uses the default handler.
            val factory = source.socketFactory ?: return URL(source.url)
            return URL(null, source.url, object : URLStreamHandler() {
                // Each connection is opened through a new URL with the default handler, and the
                // factory is set only when the connection is HTTPS; plain HTTP connections are
                // left as they are.
                override fun openConnection(u: URL): URLConnection = URL(u.toExternalForm()).openConnection()
                    .also { (it as? HttpsURLConnection)?.sslSocketFactory = factory }
            })
        }

        /** A socket factory that trusts only the certificate in [certFile] (PEM or DER). */
        @JvmStatic
        fun trusting(certFile: File): SSLSocketFactory {
            val cert = certFile.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            // load(null, null) initializes an empty key store, which setCertificateEntry needs;
            // the trust manager factory then works from this store holding the one entry.
            val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("api", cert) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            // No key managers are given, so no client certificate is offered, and the default
            // random source is used.
            return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
        }
    }
}
