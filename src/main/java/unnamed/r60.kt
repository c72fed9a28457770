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

/** The preferences store a [PreferenceStore] hands out. */
typealias StoreHandle = r60

/**
 * A small preferences store kept in one [file]. The first read runs once ([i]): it reads the file
 * (or, when it is corrupt, asks [corruptionHandler] for replacement data), applies [migrations]
 * and runs their clean-ups. [data] emits the current preferences and every later change; writes
 * go through [updateData]. Stores on the same file in one process share a coordinator ([h]), so a
 * write through one reaches the others' [data] too. Values are Boolean, Int, Long, Float, Double,
 * String or Set<String>.
 */
class r60(
    @JvmField val file: File,
    private val corruptionHandler: CallbackAdapter?,
    private val migrations: List<PrefsMigration>,
    @JvmField val scope: CoroutineScope,
) {
    /** The in-memory copy. */
    @JvmField
    val h = Cache()

    /** The first read, run once. */
    @JvmField
    val i = c41 { initialize() }

    private val coordinator = Coordinator.forFile(file)
    private val io: CoroutineDispatcher = scope.coroutineContext[ContinuationInterceptor] as? CoroutineDispatcher ?: Dispatchers.IO
    private var collector: Job? = null

    init {
        scope.coroutineContext[Job]?.invokeOnCompletion { cause ->
            h.set(jl0(cause ?: IllegalStateException("The store's scope has ended")))
        }
    }

    /** The coordinator of this store's file. */
    fun h(): Coordinator = coordinator

    /** The current preferences, then each change; a failed read throws to the collector. */
    val data: Flow<PreferencesSnapshot> = flow {
        recallSyncStep(this@r60)
        val start = recallSyncRetry(this@r60)
        var last = when (start) {
            is jo2.Data -> {
                emit(start.snapshot)
                start.version
            }
            is y32 -> throw start.error
            is jl0 -> throw start.cause
            else -> throw IllegalStateException("The store has not been read")
        }
        emitAll(
            h.states.transformWhile<jo2, PreferencesSnapshot> { state ->
                when (state) {
                    is jl0 -> false
                    is y32 -> throw state.error
                    is jo2.Data -> {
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
        r60.e(this)
        return coordinator.mutex.withLock {
            val current = when (val state = readIfChanged()) {
                is jo2.Data -> state.snapshot
                is y32 -> throw state.error
                is jl0 -> throw state.cause
                else -> throw IllegalStateException("The store has not been read")
            }
            val next = transform(current)
            if (next != current) {
                writeFile(next.asMap())
                h.set(jo2.Data(next, coordinator.bump()))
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
            var snapshot = try {
                PreferencesSnapshot(readFile())
            } catch (e: CorruptionException) {
                val handler = corruptionHandler ?: throw e
                val replacement = handler.handleCorruption(e) as PreferencesSnapshot
                writeFile(replacement.asMap())
                coordinator.bump()
                replacement
            }
            val cleanUps = ArrayList<suspend () -> Unit>()
            val migrated = runAll(migrations, cleanUps, snapshot) as PreferencesSnapshot
            if (migrated != snapshot) {
                writeFile(migrated.asMap())
                coordinator.bump()
                snapshot = migrated
            }
            for (cleanUp in cleanUps) cleanUp()
            h.set(jo2.Data(snapshot, coordinator.version()))
            coordinator.notifyUpdate()
        }
    }

    /** The cached state when it is as new as the file, else the file read again. */
    internal suspend fun readIfChanged(): jo2 {
        val cached = h.h()
        if (cached is jl0) return cached
        val version = coordinator.version()
        if (cached is jo2.Data && cached.version == version) return cached
        val state = try {
            jo2.Data(PreferencesSnapshot(readFile()), version)
        } catch (e: IOException) {
            y32(version, e)
        }
        h.set(state)
        return state
    }

    private suspend fun readFile(): Map<String, Any?> = withContext(io) {
        if (!file.exists()) return@withContext emptyMap<String, Any?>()
        StoreFormat.decode(file.readBytes())
    }

    private suspend fun writeFile(values: Map<String, Any?>) = withContext(io) {
        file.parentFile?.mkdirs()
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
        private val flow = MutableStateFlow<jo2>(jo2.Unread)

        val states: StateFlow<jo2> get() = flow

        /** The current state. */
        fun h(): jo2 = flow.value

        fun set(state: jo2) {
            // A closed store stays closed.
            if (flow.value !is jl0) flow.value = state
        }
    }

    /** What the stores on one file share: the write lock, the file's version, change notices. */
    class Coordinator private constructor() {
        val mutex = Mutex()
        private val counter = AtomicInteger()
        private val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

        fun version(): Int = counter.get()

        fun bump(): Int = counter.incrementAndGet()

        fun notifyUpdate() {
            updates.tryEmit(Unit)
        }

        /** A notice after each change of the file. */
        fun e(): Flow<Unit> = updates.onSubscription { emit(Unit) }

        companion object {
            private val byPath = ConcurrentHashMap<String, Coordinator>()

            fun forFile(file: File): Coordinator = byPath.getOrPut(file.absoluteFile.normalize().path) { Coordinator() }
        }
    }

    /** The store's file could not be read as preferences. */
    class CorruptionException(message: String, cause: Throwable? = null) : IOException(message, cause)

    companion object {
        /** Starts following other stores' writes to this file, once. */
        @JvmStatic
        fun d(sync: r60) {
            synchronized(sync) {
                if (sync.collector == null) sync.collector = sync.scope.launch { recallSync(sync) }
            }
        }

        /** Runs the first read if needed; a failure is kept as the state and thrown. */
        @JvmStatic
        suspend fun e(sync: r60) {
            try {
                sync.i.c()
            } catch (t: Throwable) {
                if (t !is kotlinx.coroutines.CancellationException) sync.h.set(y32(-1, t))
                throw t
            }
        }

        /** Brings the in-memory copy up to date with the file, under the file's lock if [requireLock]. */
        @JvmStatic
        suspend fun f(sync: r60, requireLock: Boolean): Any? =
            if (requireLock) sync.coordinator.mutex.withLock { sync.readIfChanged() } else sync.readIfChanged()
    }
}

/** A store's state: [Data], [Unread], [y32] (failed read) or [jl0] (closed). */
abstract class jo2(@JvmField val version: Int) {
    class Data(@JvmField val snapshot: PreferencesSnapshot, version: Int) : jo2(version)

    object Unread : jo2(-1)
}

/** The final state: the store's scope has ended. */
class jl0(@JvmField val cause: Throwable) : jo2(Int.MAX_VALUE)

/** A failed read at [version]. */
class y32(version: Int, @JvmField val error: Throwable) : jo2(version)

/** Collectors by kind: 0 re-reads a store (r60) after a change notice, unless it is closed. */
class i60(private val kind: Int, private val owner: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val sync = owner as r60
                if (sync.h.h() !is jl0) r60.f(sync, true)
            }
            else -> throw IllegalStateException("Unknown collector kind $kind")
        }
    }
}

/** A flow with a buffer in front of its collector. */
class jy0(private val flow: Flow<Any?>) {
    suspend fun g(collector: FlowCollector<Any?>) = flow.collect(collector)

    companion object {
        /** [flow] with a buffer of [capacity] (-1 keeps only the latest value). */
        @JvmStatic
        fun i(flow: Flow<Any?>, capacity: Int): jy0 = jy0(flow.buffer(capacity))
    }
}

/** A one-time signal. */
class ou {
    private val done = CompletableDeferred<Unit>()

    val isDone: Boolean get() = done.isCompleted

    fun complete() {
        done.complete(Unit)
    }

    /** Waits for the signal. */
    suspend fun p() {
        done.await()
    }
}

/**
 * Runs [work] once: concurrent callers wait for the one run, a failed run lets the next caller
 * try again. [i] is signalled after the successful run; [c] waits for it.
 */
class c41(private val work: suspend () -> Unit) {
    @JvmField
    val i = ou()

    @JvmField
    val c = Waiter()

    private val lock = Mutex()

    /** Runs the work unless it already ran. */
    suspend fun c() {
        if (i.isDone) return
        lock.withLock {
            if (i.isDone) return
            work()
            i.complete()
        }
    }

    inner class Waiter {
        /** Waits until the work has run. */
        suspend fun h() {
            i.p()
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
                if (input.readInt() != MAGIC) throw r60.CorruptionException("Not a preferences file")
                val count = input.readInt()
                if (count < 0 || count > input.available()) throw r60.CorruptionException("Bad entry count $count")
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
                            if (size < 0 || size > input.available()) throw r60.CorruptionException("Bad set size $size")
                            (0 until size).mapTo(LinkedHashSet()) { readString(input) }
                        }
                        else -> throw r60.CorruptionException("Unknown value type $type")
                    }
                }
                if (input.read() != -1) throw r60.CorruptionException("Trailing bytes")
                return values
            }
        } catch (e: EOFException) {
            throw r60.CorruptionException("Truncated preferences file", e)
        }
    }

    private fun writeString(out: DataOutputStream, value: String) {
        val utf8 = value.toByteArray(Charsets.UTF_8)
        out.writeInt(utf8.size)
        out.write(utf8)
    }

    private fun readString(input: DataInputStream): String {
        val size = input.readInt()
        if (size < 0 || size > input.available()) throw r60.CorruptionException("Bad string size $size")
        val utf8 = ByteArray(size)
        input.readFully(utf8)
        return String(utf8, Charsets.UTF_8)
    }
}
