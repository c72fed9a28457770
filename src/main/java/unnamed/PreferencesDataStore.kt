/*
 * Keeps a map of typed preferences in one binary file and offers it as a coroutine flow plus
 * suspending updates. Each store's Cache holds a StateFlow of StoreState; the first read runs
 * through RunOnce, and every write or migration runs under the per-file Coordinator mutex, writes
 * a scratch file renamed over the target, bumps the file's version and sends a change notice.
 * Readers compare the cached version with the coordinator's and read the file again when they
 * differ. StoreFormat turns maps into bytes and back, and ensureRead must come before any locked
 * update.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A small preferences store kept in one [file]. The first read runs once ([firstRead]): it reads
 * the file (or, when it is corrupt, asks [corruptionHandler] for replacement data), applies
 * [migrations] and runs their clean-ups. [data] emits the current preferences and every later
 * change; writes go through [updateData]. Stores on the same file in one process share a
 * coordinator ([fileCoordinator]), so a write through one reaches the others' [data] too. Values
 * are Boolean, Int, Long, Float, Double, String or Set<String>.
 */
class PreferencesDataStore(
    @JvmField val file: File,
    private val corruptionHandler: CallbackAdapter?,
    private val migrations: List<PrefsMigration>,
    @JvmField val scope: CoroutineScope,
) {
    /** The in-memory copy. */
    @JvmField
    val cache = Cache()

    /** The first read, run once. */
    @JvmField
    val firstRead = RunOnce { initialize() }

    /**
     * Keyed by the normalized absolute path, so stores opened on "prefs/../app.prefs" and
     * "app.prefs" in the same directory share one lock and one version.
     */
    private val coordinator = Coordinator.forFile(file)
    /**
     * File work runs on the scope's own dispatcher when it has one, otherwise on Dispatchers.IO.
     */
    private val io: CoroutineDispatcher = scope.coroutineContext[ContinuationInterceptor] as? CoroutineDispatcher ?: Dispatchers.IO
    /**
     * Set once by startSync while holding the store's monitor.
     */
    private var collector: Job? = null

    init {
        // When the scope's job ends the cache turns StoreClosed for good, since Cache.set ignores
        // later states; a normal end, with a null cause, still gets an exception so data
        // collectors have something to throw.
        scope.coroutineContext[Job]?.invokeOnCompletion { cause ->
            cache.set(StoreClosed(cause ?: IllegalStateException("The store's scope has ended")))
        }
    }

    /** The coordinator of this store's file. */
    fun fileCoordinator(): Coordinator = coordinator

    /** The current preferences, then each change; a failed read throws to the collector. */
    val data: Flow<PreferencesSnapshot> = flow {
        startFollowingWrites(this@PreferencesDataStore)
        val start = currentState(this@PreferencesDataStore)
        // The first value is the snapshot current when collection starts; last keeps its version
        // so that state seen again on the StateFlow is not emitted twice.
        var last = when (start) {
            is StoreState.Data -> {
                emit(start.snapshot)
                start.version
            }
            is StoreReadError -> throw start.error
            is StoreClosed -> throw start.cause
            else -> throw IllegalStateException("The store has not been read")
        }
        // The StateFlow conflates, so versions set in quick succession may be skipped, and only
        // states newer than the last emitted go out: with last at 3, a re-cached version 3 is
        // dropped and version 5 is emitted. StoreClosed ends the flow without an error, while a
        // read error is thrown to the collector.
        emitAll(
            cache.states.transformWhile<StoreState, PreferencesSnapshot> { state ->
                when (state) {
                    is StoreClosed -> false
                    is StoreReadError -> throw state.error
                    is StoreState.Data -> {
                        if (state.version > last) {
                            last = state.version
                            emit(state.snapshot)
                        }
                        true
                    }
                    else -> true
                }
            },
        )
    }

    /** Replaces the preferences with what [transform] makes of them; returns the new ones. */
    suspend fun updateData(transform: suspend (PreferencesSnapshot) -> PreferencesSnapshot): PreferencesSnapshot {
        // Runs before the lock because the first read takes the same Mutex, which is not
        // reentrant; calling it inside withLock would wait on itself.
        PreferencesDataStore.ensureRead(this)
        return coordinator.mutex.withLock {
            // Read under the lock, so a write made through another store on the same file since
            // the last read is seen before transform runs.
            val current = when (val state = readIfChanged()) {
                is StoreState.Data -> state.snapshot
                is StoreReadError -> throw state.error
                is StoreClosed -> throw state.cause
                else -> throw IllegalStateException("The store has not been read")
            }
            val next = transform(current)
            // A result equal to the current snapshot writes nothing, keeps the version and sends
            // no notice.
            if (next != current) {
                // The file is written first: if writeFile throws, the cache and version stay as
                // they were and the exception leaves the lock. Only after the write does the cache
                // take the bumped version and the other stores get notice.
                writeFile(next.asMap())
                cache.set(StoreState.Data(next, coordinator.bump()))
                coordinator.notifyUpdate()
            }
            next
        }
    }

    /** Changes the preferences through a mutable copy of their map. */
    suspend fun edit(block: (MutableMap<String, Any?>) -> Unit): PreferencesSnapshot =
        updateData { current -> PreferencesSnapshot(LinkedHashMap(current.asMap()).also(block)) }

    private suspend fun initialize() {
        coordinator.mutex.withLock {
            // CorruptionException is an IOException; any other IOException is not caught here and
            // fails the first read.
            var snapshot = try {
                PreferencesSnapshot(readFile())
            } catch (e: CorruptionException) {
                // Without a handler the corruption fails the first read; with one, its replacement
                // is written at once and the version bumped.
                val handler = corruptionHandler ?: throw e
                val replacement = handler.handleCorruption(e) as PreferencesSnapshot
                writeFile(replacement.asMap())
                coordinator.bump()
                replacement
            }
            val cleanUps = ArrayList<suspend () -> Unit>()
            val migrated = runAll(migrations, cleanUps, snapshot) as PreferencesSnapshot
            // Migrated data is written only when it differs, and the clean-ups run after that
            // write, in the order they were collected.
            if (migrated != snapshot) {
                writeFile(migrated.asMap())
                coordinator.bump()
                snapshot = migrated
            }
            for (cleanUp in cleanUps) cleanUp()
            // Cached at the coordinator's current version, so readIfChanged keeps this copy until
            // some store writes again.
            cache.set(StoreState.Data(snapshot, coordinator.version()))
            coordinator.notifyUpdate()
        }
    }

    /** The cached state when it is as new as the file, else the file read again. */
    internal suspend fun readIfChanged(): StoreState {
        val cached = cache.current()
        if (cached is StoreClosed) return cached
        // Example: cached data at version 2 while another store on the file bumped to 3 makes this
        // read the file again. It takes no lock itself; callers that need the version to match the
        // contents hold the mutex.
        val version = coordinator.version()
        if (cached is StoreState.Data && cached.version == version) return cached
        val state = try {
            StoreState.Data(PreferencesSnapshot(readFile()), version)
        } catch (e: IOException) {
            // Read failures, corruption included, are cached as a StoreReadError; because that is
            // not Data, the next call reads the file again.
            StoreReadError(version, e)
        }
        cache.set(state)
        return state
    }

    private suspend fun readFile(): Map<String, Any?> = withContext(io) {
        // A missing file reads as empty preferences rather than as corruption.
        if (!file.exists()) return@withContext emptyMap<String, Any?>()
        StoreFormat.decode(file.readBytes())
    }

    private suspend fun writeFile(values: Map<String, Any?>) = withContext(io) {
        file.parentFile?.mkdirs()
        // The bytes go to a scratch file beside the target, are synced to the device and only then
        // renamed over it, so a failure before the rename leaves the target file as it was.
        val scratch = File(file.path + ".tmp")
        FileOutputStream(scratch).use { out ->
            out.write(StoreFormat.encode(values))
            out.fd.sync()
        }
        if (!scratch.renameTo(file)) {
            scratch.delete()
            throw IOException("Unable to rename $scratch to $file")
        }
    }

    /** The in-memory state of one store. */
    class Cache {
        private val flow = MutableStateFlow<StoreState>(StoreState.Unread)

        val states: StateFlow<StoreState> get() = flow

        /** The current state. */
        fun current(): StoreState = flow.value

        fun set(state: StoreState) {
            // A closed store stays closed.
            if (flow.value !is StoreClosed) flow.value = state
        }
    }

    /** What the stores on one file share: the write lock, the file's version, change notices. */
    class Coordinator private constructor() {
        val mutex = Mutex()
        private val counter = AtomicInteger()
        /**
         * One extra slot with DROP_OLDEST means tryEmit succeeds without suspending, and notices
         * sent faster than a follower reads merge into one; nothing is lost because followers
         * compare versions.
         */
        private val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

        fun version(): Int = counter.get()

        /**
         * Returns the new version; versions start at 0 and only grow.
         */
        fun bump(): Int = counter.incrementAndGet()

        fun notifyUpdate() {
            updates.tryEmit(Unit)
        }

        /** A notice after each change of the file. */
        fun changes(): Flow<Unit> = updates.onSubscription { emit(Unit) }

        companion object {
            private val byPath = ConcurrentHashMap<String, Coordinator>()

            /**
             * getOrPut on a ConcurrentMap uses putIfAbsent, so callers racing on one path all get
             * the same Coordinator.
             */
            fun forFile(file: File): Coordinator = byPath.getOrPut(file.absoluteFile.normalize().path) { Coordinator() }
        }
    }

    /** The store's file could not be read as preferences. */
    class CorruptionException(message: String, cause: Throwable? = null) : IOException(message, cause)

    companion object {
        /** Starts following other stores' writes to this file, once. */
        @JvmStatic
        fun startSync(store: PreferencesDataStore) {
            // The monitor makes the null check and the launch one step, so concurrent calls start
            // one collector.
            synchronized(store) {
                if (store.collector == null) store.collector = store.scope.launch { followWrites(store) }
            }
        }

        /** Runs the first read if needed; a failure is kept as the state and thrown. */
        @JvmStatic
        suspend fun ensureRead(store: PreferencesDataStore) {
            try {
                store.firstRead.run()
            } catch (t: Throwable) {
                // A cancelled read is not recorded; other failures are cached with version -1 so
                // data collectors see them. Either way RunOnce's signal stays unset, so the next
                // caller runs the first read again.
                if (t !is kotlinx.coroutines.CancellationException) store.cache.set(StoreReadError(-1, t))
                throw t
            }
        }

        /** Brings the in-memory copy up to date with the file, under the file's lock if [requireLock]. */
        @JvmStatic
        suspend fun refresh(store: PreferencesDataStore, requireLock: Boolean): Any? =
            if (requireLock) store.coordinator.mutex.withLock { store.readIfChanged() } else store.readIfChanged()
    }
}

/** A store's state: [Data], [Unread], [StoreReadError] (failed read) or [StoreClosed] (closed). */
abstract class StoreState(@JvmField val version: Int) {
    class Data(@JvmField val snapshot: PreferencesSnapshot, version: Int) : StoreState(version)

    /**
     * Version -1 is below every coordinator version, which starts at 0.
     */
    object Unread : StoreState(-1)
}

/** The final state: the store's scope has ended. */
class StoreClosed(@JvmField val cause: Throwable) : StoreState(Int.MAX_VALUE)

/** A failed read at [version]. */
class StoreReadError(version: Int, @JvmField val error: Throwable) : StoreState(version)

/** Collectors by kind: 0 re-reads a [PreferencesDataStore] after a change notice, unless it is closed. */
class StoreCollector(private val kind: Int, private val owner: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val store = owner as PreferencesDataStore
                // Re-reads under the file's lock so the version and contents it caches come from
                // the same write; data collectors follow the cache it updates.
                if (store.cache.current() !is StoreClosed) PreferencesDataStore.refresh(store, true)
            }
            else -> throw IllegalStateException("Unknown collector kind $kind")
        }
    }
}

/** A flow with a buffer in front of its collector. */
class BufferedFlow(private val flow: Flow<Any?>) {
    suspend fun collect(collector: FlowCollector<Any?>) = flow.collect(collector)

    companion object {
        /** [flow] with a buffer of [capacity] (Channel.CONFLATED keeps only the latest value). */
        @JvmStatic
        fun of(flow: Flow<Any?>, capacity: Int): BufferedFlow = BufferedFlow(flow.buffer(capacity))
    }
}

/** A one-time signal. */
class Signal {
    private val done = CompletableDeferred<Unit>()

    val isDone: Boolean get() = done.isCompleted

    fun complete() {
        done.complete(Unit)
    }

    /** Waits for the signal. */
    suspend fun await() {
        done.await()
    }
}

/**
 * Runs [work] once: concurrent callers wait for the one run, a failed run lets the next caller
 * try again. [done] is signalled after the successful run; [waiter] waits for it.
 */
class RunOnce(private val work: suspend () -> Unit) {
    @JvmField
    val done = Signal()

    @JvmField
    val waiter = Waiter()

    private val lock = Mutex()

    /** Runs the work unless it already ran. */
    suspend fun run() {
        // The first check skips the lock once the work has run; the second catches a run that
        // finished while this caller waited. If work throws, done stays unset and the lock is
        // released, so the next caller runs it again.
        if (done.isDone) return
        lock.withLock {
            if (done.isDone) return
            work()
            done.complete()
        }
    }

    inner class Waiter {
        /** Waits until the work has run. */
        suspend fun await() {
            // Suspends until a run succeeds; if none ever does, it keeps waiting.
            done.await()
        }
    }
}

/**
 * The store's file format: "PRF1", an entry count, then per entry the key, a type byte and the
 * value, all in DataOutputStream form.
 */
internal object StoreFormat {
    private const val MAGIC = 0x50524631

    fun encode(values: Map<String, Any?>): ByteArray {
        val bytes = java.io.ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(MAGIC)
            // Null values are left out and the count is taken after that, so a key set to null is
            // absent from the file and the count matches the entries written.
            val entries = values.filterValues { it != null }
            out.writeInt(entries.size)
            for ((key, value) in entries) {
                writeString(out, key)
                when (value) {
                    is Boolean -> { out.writeByte(0); out.writeBoolean(value) }
                    is Int -> { out.writeByte(1); out.writeInt(value) }
                    is Long -> { out.writeByte(2); out.writeLong(value) }
                    is Float -> { out.writeByte(3); out.writeFloat(value) }
                    is Double -> { out.writeByte(4); out.writeDouble(value) }
                    is String -> { out.writeByte(5); writeString(out, value) }
                    is Set<*> -> {
                        out.writeByte(6)
                        out.writeInt(value.size)
                        // A non-string member throws during encoding, before the rename, so the
                        // target file keeps its old contents.
                        for (item in value) writeString(out, item as? String ?: throw IllegalArgumentException("Set values must be strings: $key"))
                    }
                    else -> throw IllegalArgumentException("Unsupported preference type ${value!!::class.java.name} for $key")
                }
            }
        }
        return bytes.toByteArray()
    }

    fun decode(bytes: ByteArray): Map<String, Any?> {
        try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                if (input.readInt() != MAGIC) throw PreferencesDataStore.CorruptionException("Not a preferences file")
                val count = input.readInt()
                // A count larger than the bytes left cannot be real, since every entry takes
                // several bytes, so a bad header fails before the loop: 1000 entries with 10 bytes
                // left is corrupt. ByteArrayInputStream reports exactly the bytes left.
                if (count < 0 || count > input.available()) throw PreferencesDataStore.CorruptionException("Bad entry count $count")
                val values = LinkedHashMap<String, Any?>()
                repeat(count) {
                    val key = readString(input)
                    values[key] = when (val type = input.readByte().toInt()) {
                        0 -> input.readBoolean()
                        1 -> input.readInt()
                        2 -> input.readLong()
                        3 -> input.readFloat()
                        4 -> input.readDouble()
                        5 -> readString(input)
                        6 -> {
                            val size = input.readInt()
                            if (size < 0 || size > input.available()) throw PreferencesDataStore.CorruptionException("Bad set size $size")
                            (0 until size).mapTo(LinkedHashSet()) { readString(input) }
                        }
                        else -> throw PreferencesDataStore.CorruptionException("Unknown value type $type")
                    }
                }
                // Bytes after the last entry also count as corruption.
                if (input.read() != -1) throw PreferencesDataStore.CorruptionException("Trailing bytes")
                return values
            }
        } catch (e: EOFException) {
            throw PreferencesDataStore.CorruptionException("Truncated preferences file", e)
        }
    }

    private fun writeString(out: DataOutputStream, value: String) {
        // Strings are a 4-byte byte length followed by UTF-8 bytes, so unlike writeUTF there is no
        // 65535-byte limit.
        val utf8 = value.toByteArray(Charsets.UTF_8)
        out.writeInt(utf8.size)
        out.write(utf8)
    }

    private fun readString(input: DataInputStream): String {
        val size = input.readInt()
        // Checking the length against the bytes left keeps a bad length from allocating a huge
        // array.
        if (size < 0 || size > input.available()) throw PreferencesDataStore.CorruptionException("Bad string size $size")
        val utf8 = ByteArray(size)
        input.readFully(utf8)
        return String(utf8, Charsets.UTF_8)
    }
}
