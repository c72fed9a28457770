/*
 * Runs the tunnel engine on a worker thread, and holds the service's log helpers and host-route
 * helper. run calls Engine.start and logs anything it throws together with the task kind, so an
 * engine failure ends the thread instead of propagating.
 */
package unnamed

import android.net.IpPrefix
import android.util.Log
import engine.Engine
import java.net.Inet4Address
import java.net.InetAddress

/**
 * The tunnel engine's worker ([kind] 2, the only one the service starts): runs the engine until it
 * is stopped; an engine error ends the thread with a log line.
 */
class Tun2SocksTask(private val kind: Int) : Runnable {
    override fun run() {
        try {
            // Throwable is caught, Errors included, so nothing from the engine reaches the
            // thread's uncaught-exception handler.
            Engine.start()
        } catch (e: Throwable) {
            ProxyLogger.log("Tunnel engine stopped (task $kind): $e")
        }
    }
}

/** The VPN service's log, and the throws generated code makes. */
object ProxyLogger {
    private const val TAG = "SecureVpnService"

    @JvmStatic
    fun log(message: String) {
        Log.w(TAG, message)
    }

    /** Logs [message] as an error and throws it as an IllegalStateException. */
    @JvmStatic
    fun fail(message: String): Nothing {
        Log.e(TAG, message)
        // The message is logged before the throw, so it is recorded even if a caller catches the
        // exception.
        throw IllegalStateException(message)
    }

    @JvmStatic
    fun throwNoWhenBranchMatched(): Nothing = throw NoWhenBranchMatchedException()
}

/** Per-host routes kept out of the tunnel (API 33 and later). */
object NetUtil {
    /** The host route of [address]: /32 for IPv4, /128 for IPv6. */
    @JvmStatic
    fun toRoute(address: InetAddress): IpPrefix = IpPrefix(address, if (address is Inet4Address) 32 else 128)
}
