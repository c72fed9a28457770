// Stand-in for the mobile ads SDK's start-up pieces: the settings singleton with its setting
// manager and init listeners, the flags that pick the init thread, the executors, the log and the
// format loaders. No network work: initializing marks the SDK ready and tells the listeners.
package unnamed

import android.content.Context
import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** The SDK's settings singleton: init state, its setting manager and the format loaders. */
class MobileAdsSettings private constructor() {
    val lock = Any()
    val settingManagerLock = Any()

    @Volatile
    var isInitializing = false

    @Volatile
    var isInitialized = false

    var settingManager: SettingManager? = null
        private set

    var interstitialLoader: AdLoader? = null
    var rewardedLoader: AdLoader? = null
    var appOpenLoader: AdLoader? = null

    /** Creates the setting manager for [context] on first use. */
    fun ensureSettingManager(context: Context) {
        if (settingManager == null) settingManager = SettingManager(context.applicationContext)
    }

    /** Initializes the SDK and tells the registered listeners. */
    fun initializeSdk() {
        val manager = settingManager
        AdsLog.info("SDK initialized")
        if (manager == null) {
            synchronized(lock) {
                isInitializing = false
                isInitialized = true
            }
        } else {
            manager.notifyInitialized()
        }
    }

    class SettingManager(val context: Context) {
        private val listeners = ArrayList<InitListener>()

        var adapterCreator: AdapterCreator? = null
            private set

        fun registerInitListener(listener: InitListener) {
            synchronized(listeners) { listeners.add(listener) }
        }

        fun setAdapterCreator(creator: AdapterCreator) {
            adapterCreator = creator
        }

        internal fun notifyInitialized() {
            val toNotify = synchronized(listeners) { listeners.toList() }
            toNotify.forEach { it.onInitializationComplete() }
        }
    }

    companion object {
        private val instance = MobileAdsSettings()

        @JvmStatic
        fun getInstance(): MobileAdsSettings = instance
    }
}

/** Init listener; kind 1 marks the settings it was given as initialized. */
class InitListener(val kind: Int, val settings: MobileAdsSettings) {
    fun onInitializationComplete() {
        synchronized(settings.lock) {
            settings.isInitializing = false
            settings.isInitialized = true
        }
        AdsLog.info("Initialization complete (listener $kind)")
    }
}

/** Runs the SDK's initialization off the calling thread (kind 1: background thread, 0: executor). */
class InitTask(val settings: MobileAdsSettings, val kind: Int) : Runnable {
    override fun run() = settings.initializeSdk()
}

/** Builds the mediation adapters; the stand-in has none to build. */
class AdapterCreator

/** The loader of one ad format. */
class AdLoader(val context: Context, val adUnitType: AdUnitType)

enum class AdUnitType {
    INTERSTITIAL,
    REWARDED,
    APP_OPEN_AD,
}

/** Client flags by name. */
class AdsClientConfig {
    val flags = Flags()

    class Flags {
        private val values = HashMap<String, Boolean>()

        @Synchronized
        fun get(name: String): Boolean = values[name] ?: false

        @Synchronized
        fun set(name: String, value: Boolean) {
            values[name] = value
        }
    }

    companion object {
        @JvmStatic
        val instance = AdsClientConfig()
    }
}

/** Registers the client flags' start values. */
object AdsFlagRegistry {
    const val backgroundInitFlag = "init_on_bg_thread"

    @JvmStatic
    fun initialize(context: Context) {
        AdsClientConfig.instance.flags.set(backgroundInitFlag, true)
    }
}

/** Switches for running initialization off the main thread; both off unless a test turns them on. */
object AdsFlags {
    @JvmField
    val initOnBackgroundThread = AtomicBoolean(false)

    @JvmField
    val initOnExecutor = AtomicBoolean(false)
}

object ExecutorPool {
    @JvmField
    val background: Executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "ads-background").apply { isDaemon = true }
    }

    @JvmField
    val sequential: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ads-sequential").apply { isDaemon = true }
    }
}

object AdsLog {
    private const val TAG = "Ads"

    @JvmStatic
    fun info(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun error(message: String, error: Throwable?) {
        Log.e(TAG, message, error)
    }
}
