/*
 * Creates preferences data stores lazily, one per delegate, and supplies their files, corruption
 * handling and migrations from SharedPreferences. It also holds small dispatcher, job, key-event,
 * role and size helpers. getValue uses double-checked locking so that only one store is built per
 * delegate, and it builds the store from the application context. The callbacks switch on a kind
 * number. One kind replaces a corrupt file with empty preferences; the other builds a migration
 * that copies in the SharedPreferences entries the store lacks.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.KeyEvent
import java.io.File
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/** Something that names a preferences store. */
interface StoreSpec {
    val name: String
}

/**
 * `Context.x by DataStoreDelegate(...)`: one [PreferencesDataStore] per delegate, made on first use
 * in the application's files (LambdaTask kind 11: `datastore/<name>.preferences_pb`) with the
 * migrations [produceMigrations] gives for the application context.
 */
class DataStoreDelegate(
    override val name: String,
    private val corruptionHandler: CallbackAdapter?,
    private val produceMigrations: (Context) -> Any?,
    private val scope: CoroutineScope,
) : ReadOnlyProperty<Context, PreferencesDataStore>, StoreSpec {
    private val lock = Any()

    @Volatile
    private var instance: PreferencesDataStore? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Context, property: KProperty<*>): PreferencesDataStore {
        // The fast path, taken without the lock once the store exists.
        instance?.let { return it }
        return synchronized(lock) {
            // Checked again under the lock, so two threads that both pass the fast path still
            // build only one store.
            instance ?: run {
                // Falls back to the given context when applicationContext is null.
                val application = thisRef.applicationContext ?: thisRef
                val file = LambdaTask(11, application, this).invoke() as File
                // The cast is unchecked, so produceMigrations must return a list of
                // PrefsMigration.
                val migrations = produceMigrations(application) as List<PrefsMigration>
                PreferencesDataStore(file, corruptionHandler, migrations, scope).also { instance = it }
            }
        }
    }
}

/** Where the stores keep their files. */
object StoreFiles {
    @JvmStatic
    fun fileFor(context: Context, fileName: String): File =
        File(context.applicationContext?.filesDir ?: context.filesDir, "datastore/$fileName")
}

/**
 * A [PreferenceStore]'s callbacks by kind: 0 replaces a corrupt file's contents with empty
 * preferences; 1 gives the migrations for a context (the SharedPreferences file of the store's
 * name, LambdaTask 17, copied in where the store has no value yet).
 */
class PreferenceStoreCallbacks(private val store: PreferenceStore, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            // Logs the cause when it is a Throwable and returns empty preferences, so the store
            // starts over with nothing instead of failing.
            Log.w("PreferenceStore", "Preferences file of ${store.name} is corrupt; starting empty", value as? Throwable)
            PreferencesSnapshot(emptyMap())
        }
        1 -> {
            val context = value as Context
            val name = store.name
            // A single migration. Its SharedPreferences are opened lazily, only when the migration
            // uses them.
            listOf(
                PrefsMigration(
                    lazy { LambdaTask(17, context, name).invoke() as SharedPreferences },
                    null,
                ) { view, data ->
                    val merged = LinkedHashMap((data as PreferencesSnapshot).asMap())
                    // Values already in the store win, and null entries are skipped. For example,
                    // a store holding {a=1} with prefs {a=2, b=3} ends up as {a=1, b=3}.
                    for ((key, stored) in view.getAll()) {
                        if (stored != null && !merged.containsKey(key)) merged[key] = stored
                    }
                    PreferencesSnapshot(merged)
                },
            )
        }
        else -> throw IllegalStateException("Unknown callback kind $kind")
    }
}

/** Adapts a function to a callback role by kind: 9 is a store's corruption handler. */
class CallbackAdapter(private val kind: Int, private val block: (Any?) -> Any?) {
    /** The replacement data for a store whose file could not be read. */
    fun handleCorruption(error: Throwable): Any? = when (kind) {
        // Only kind 9 handles corruption; any other kind rethrows the original error.
        9 -> block(error)
        else -> throw error
    }
}

/** The dispatcher for file and network work. */
object IoDispatcher {
    @JvmField
    val instance: CoroutineDispatcher = Dispatchers.IO
}

/** Jobs and small platform lookups. */
object DispatcherProvider {
    /** A job whose children fail on their own. */
    @JvmStatic
    fun newJob(): Job = SupervisorJob()

    /** The key event's type: 2 key down, 1 key up, 0 anything else. */
    @JvmStatic
    fun keyEventType(event: KeyEvent): Int = when (event.action) {
        KeyEvent.ACTION_DOWN -> 2
        KeyEvent.ACTION_UP -> 1
        else -> 0
    }

    /** The platform widget class that stands for a semantics role, null for roles without one. */
    @JvmStatic
    fun classNameFor(role: Int): String? = when (role) {
        // Roles 2 and 4, and any other unlisted role, give null.
        0 -> "android.widget.Button"
        1 -> "android.widget.CheckBox"
        3 -> "android.widget.RadioButton"
        5 -> "android.widget.ImageView"
        6 -> "android.widget.Spinner"
        7 -> "android.widget.NumberPicker"
        else -> null
    }
}

/** Scope helpers. */
object CoroutineScopes {
    @JvmStatic
    fun create(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    /** A packed integer size (width high, height low) as a packed float size. */
    @JvmStatic
    fun toSize(intSize: Long): Long {
        // The width comes from the high 32 bits through shr and the height from the low 32 bits
        // through toInt. Each is converted to a float and stored as raw bits: width 3 and height 4
        // put 3f's bits in the high half and 4f's bits in the low half.
        val width = (intSize shr 32).toInt().toFloat()
        val height = intSize.toInt().toFloat()
        // The mask stops the height's bits from sign-extending into the width half.
        return (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)
    }
}
