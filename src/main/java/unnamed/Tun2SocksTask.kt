package unnamed

import android.net.IpPrefix
import android.net.VpnService
import android.util.Log
import engine.Engine
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Collections

/**
 * The tunnel engine's worker ([kind] 2, the only one the service starts): runs the engine until it
 * is stopped; an engine error ends the thread with a log line.
 */
class Tun2SocksTask(private val kind: Int) : Runnable {
    override fun run() {
        try {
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
        throw IllegalStateException(message)
    }

    @JvmStatic
    fun c(): Nothing = throw NoWhenBranchMatchedException()
}

object Defaults {
    @JvmField
    val EMPTY_LIST: List<String> = emptyList()
}

object ListUtil {
    @JvmStatic
    fun <T> listOf(items: Array<out T>): List<T> = items.toList()
}

object NodeListFactory {
    @JvmStatic
    fun <T> singletonList(item: T): List<T> = Collections.singletonList(item)
}

object RangeUtil {
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}

/** Per-host routes kept out of the tunnel (API 33 and later). */
object NetUtil {
    /** The host route of [address]: /32 for IPv4, /128 for IPv6. */
    @JvmStatic
    fun toRoute(address: InetAddress): IpPrefix = IpPrefix(address, if (address is Inet4Address) 32 else 128)

    /** Adds [route] to the routes [builder] excludes from the tunnel, so that host is reached directly. */
    @JvmStatic
    fun addRouteTo(builder: VpnService.Builder, route: IpPrefix): VpnService.Builder = builder.excludeRoute(route)
}
