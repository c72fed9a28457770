// Stand-in for the remote-config backend (service registry, config component, config store, its
// tasks and settings). Values by key over registered defaults; fetchAndActivate reads a JSON
// document from the file the system property `securevpn.remote_config` names (no property: the
// defaults stay). Task listeners are called on the main looper.
package unnamed

import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONObject

/** The registry of backend components; one per process. */
class ServiceRegistry private constructor() {
    @Volatile
    private var active = true

    val components: Map<Class<*>, Any> = mapOf(ConfigComponent::class.java to ConfigComponent())

    /**
     * Nothing here ever sets active to false, so the check always passes; the real registry fails
     * it once the app has been deleted.
     */
    fun checkActive() {
        check(active) { "ServiceRegistry was deleted" }
    }

    companion object {
        private val instance = ServiceRegistry()

        @JvmStatic
        fun getInstance(): ServiceRegistry = instance
    }
}

/** Hands out the default config store. */
class ConfigComponent {
    private val store by lazy { ConfigStore() }

    fun getDefault(): ConfigStore = store
}

/** Settings of a store: the minimum interval between fetches. */
class ConfigSettings {
    var fetchIntervalSeconds: Long = 43_200L
}

/** Key/value config: activated remote values over registered defaults. */
class ConfigStore {
    class Value(val asString: String, val source: Int)

    val executor: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "config-store").apply { isDaemon = true }
    }

    @Volatile
    var settings: ConfigSettings = ConfigSettings()

    private val defaults = ConcurrentHashMap<String, String>()
    private val activated = ConcurrentHashMap<String, String>()

    /** Adds [values] to the defaults (a key given again takes the new value). */
    fun setDefaults(values: Map<String, Any>) {
        values.forEach { (key, value) -> defaults[key] = value.toString() }
    }

    fun getValue(key: String): Value {
        activated[key]?.let { return Value(it, SOURCE_REMOTE) }
        defaults[key]?.let { return Value(it, SOURCE_DEFAULT) }
        return Value("", SOURCE_STATIC)
    }

    fun getString(key: String): String = getValue(key).asString

    fun getBoolean(key: String): Boolean = getString(key).trim().lowercase() in TRUE_VALUES

    fun getLong(key: String): Long {
        val text = getString(key).trim()
        return text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: 0L
    }

    /** Drops the activated values and the defaults, as on a fresh install (tests share one process). */
    fun reset() {
        defaults.clear()
        activated.clear()
    }

    /** Reads the configured document and activates its values; the task's result is whether any were. */
    fun fetchAndActivate(): FetchTask = TaskRunner.call(FetchTask(FetchTask.KIND_FETCH_AND_ACTIVATE, this, null), executor)

    internal fun fetchAndActivateNow(): Boolean {
        // Reads the document on every call: fetchIntervalSeconds is never consulted, whereas the
        // real store skips the backend and keeps its cached values until that interval has passed.
        val path = System.getProperty(DOCUMENT_PROPERTY)?.takeIf { it.isNotBlank() } ?: return false
        val json = JSONObject(File(path).readText())
        val values = HashMap<String, String>()
        for (key in json.keys()) {
            values[key] = json.get(key).toString()
        }
        activated.clear()
        activated.putAll(values)
        // True on every call whose document has keys, even when the same values were activated
        // before; the real call answers false when the fetched values were already active.
        return values.isNotEmpty()
    }

    companion object {
        const val DOCUMENT_PROPERTY = "securevpn.remote_config"
        const val SOURCE_STATIC = 0
        const val SOURCE_DEFAULT = 1
        const val SOURCE_REMOTE = 2
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
    }
}

/**
 * A store job and the task that carries its outcome. Kind 0 fetches and activates; kind 1 applies
 * [settings] to the store.
 */
class FetchTask(val kind: Int, val store: ConfigStore, val settings: ConfigSettings?) {
    fun interface SuccessListener {
        fun onSuccess(result: Any?)
    }

    fun interface FailureListener {
        fun onFailure(exception: Exception)
    }

    fun interface CompleteListener {
        fun onComplete(task: FetchTask)
    }

    private val lock = Any()
    private val waiting = ArrayList<Runnable>()

    @Volatile
    var isComplete = false
        private set

    @Volatile
    var result: Any? = null
        private set

    @Volatile
    var exception: Exception? = null
        private set

    val isSuccessful: Boolean
        get() = isComplete && exception == null

    internal fun run() {
        var value: Any? = null
        var error: Exception? = null
        try {
            value = when (kind) {
                KIND_FETCH_AND_ACTIVATE -> store.fetchAndActivateNow()
                KIND_SET_SETTINGS -> {
                    store.settings = requireNotNull(settings) { "no settings to apply" }
                    null
                }
                else -> throw IllegalArgumentException("unknown task kind $kind")
            }
        } catch (e: Exception) {
            error = e
        }
        val toRun = synchronized(lock) {
            result = value
            exception = error
            isComplete = true
            ArrayList(waiting).also { waiting.clear() }
        }
        toRun.forEach { post(it) }
    }

    fun addOnSuccessListener(listener: SuccessListener): FetchTask = whenComplete { if (isSuccessful) listener.onSuccess(result) }

    fun addOnFailureListener(listener: FailureListener): FetchTask = whenComplete { exception?.let(listener::onFailure) }

    fun addOnCompleteListener(listener: CompleteListener): FetchTask = whenComplete { listener.onComplete(this) }

    private fun whenComplete(action: Runnable): FetchTask {
        val now = synchronized(lock) {
            if (!isComplete) waiting.add(action)
            isComplete
        }
        if (now) post(action)
        return this
    }

    private fun post(action: Runnable) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        const val KIND_FETCH_AND_ACTIVATE = 0
        const val KIND_SET_SETTINGS = 1
    }
}

/** Runs a store job on an executor and hands back its task. */
object TaskRunner {
    @JvmStatic
    fun call(task: FetchTask, executor: Executor): FetchTask {
        executor.execute { task.run() }
        return task
    }
}
