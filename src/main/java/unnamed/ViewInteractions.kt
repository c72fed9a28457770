/*
 * Tracks a view's presses and its single hover, and reports each start and end as an Interaction
 * on a shared flow. The press, hoverEnter and hoverExit methods update the state and report with
 * tryEmit, which never suspends. EntryTask reports an end from a coroutine with the suspending
 * emit. When no source exists, the state still changes but nothing is reported. ObserverRegistry
 * keeps, under a lock, each observer with the ids and names it watches.
 */
package unnamed

import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * One interaction of a view: a press or hover ([kind] [PRESS], [HOVER]), or the end of one
 * ([CANCEL], [EXIT]), which names the interaction it ends as [origin].
 */
class Interaction(@JvmField val kind: Int, @JvmField val origin: Interaction? = null) {
    companion object {
        const val PRESS = 0
        const val CANCEL = 2
        const val HOVER = 3
        const val EXIT = 4
    }
}

/**
 * The interactions of one view: the presses under way ([entries]) and the hover ([current]). Each
 * begins and ends on [source], which [activate] creates when the view is enabled; while disabled
 * (DispatchFunction kind 0 with false) the presses are cancelled and the hover exited.
 */
class ViewInteractions(
    private val scope: CoroutineScope,
    @JvmField var source: MutableSharedFlow<Interaction>? = null,
) {
    @JvmField
    val entries = ObserverSet()

    @JvmField
    var current: Interaction? = null

    fun scope(): CoroutineScope = scope

    /** Makes sure there is a source to report to. */
    fun activate() {
        // The 64 extra slots let tryEmit succeed while subscribers lag by fewer than 64 events.
        // With no subscribers, emitted events are dropped.
        if (source == null) source = MutableSharedFlow(extraBufferCapacity = 64)
    }

    /** A press begins: it is kept and reported. */
    fun press(): Interaction {
        val entry = Interaction(Interaction.PRESS)
        // The entry is kept even when source is null, so a press is tracked while nothing is
        // reported.
        entries.add(entry)
        source?.tryEmit(entry)
        return entry
    }

    /** The pointer enters the view. */
    fun hoverEnter(): Interaction {
        // Only one hover exists at a time: the previous one is reported as exited before the new
        // HOVER.
        current?.let { hoverExit() }
        val entry = Interaction(Interaction.HOVER)
        current = entry
        source?.tryEmit(entry)
        return entry
    }

    /** The pointer leaves the view. */
    fun hoverExit() {
        val entry = current ?: return
        // The hover is cleared before the EXIT is emitted, so a second hoverExit finds nothing and
        // returns without reporting.
        current = null
        source?.tryEmit(Interaction(Interaction.EXIT, entry))
    }
}

/** Reports the end of [entry] on [manager]'s source: kind 0 cancels a press, 1 exits a hover. */
class EntryTask(
    @JvmField val manager: ViewInteractions,
    @JvmField val entry: Interaction,
    completion: Continuation?,
    @JvmField val kind: Int,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0

    override fun create(completion: Continuation?, value: Any?): Continuation =
        EntryTask(manager, entry, completion, kind)

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p2 as Continuation?, p1) as EntryTask).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        // step is 0 on the first call and 1 on every later one. It is read before label changes
        // and handed to runHandWrittenBody with result.
        val step = label
        label = 1
        return runHandWrittenBody(this, step, result) {
            // Only kind 0 cancels; every other kind reports EXIT.
            val ending = if (kind == 0) Interaction.CANCEL else Interaction.EXIT
            // Unlike tryEmit, emit suspends until there is buffer room rather than failing. A null
            // source sends nothing.
            manager.source?.emit(Interaction(ending, entry))
            Unit
        }
    }
}

/**
 * Observers of named items (tables, keys) and the ids they stand for; DispatchFunction kind 3
 * tells each observer which of its names changed.
 */
class ObserverRegistry {
    @JvmField
    val lock = ReentrantLock()

    @JvmField
    val observers = LinkedHashMap<Observer, ObserverEntry>()

    fun interface Observer {
        fun notifyChanged(names: Set<Any?>)
    }

    /** Registers [observer] for [names], whose ids are [ids] (position by position). */
    fun addObserver(observer: Observer, ids: List<Any?>, names: List<Any?>) {
        // A mismatch throws IllegalArgumentException before the lock is taken.
        require(ids.size == names.size) { "ids and names differ in size" }
        lock.lock()
        try {
            // A second registration of the same observer keeps the first entry and ignores the new
            // lists. LinkedHashMap keeps observers in registration order.
            observers.getOrPut(observer) { ObserverEntry(observer, ids, names) }
        } finally {
            lock.unlock()
        }
    }
}

/** One observer with the ids it watches and their names. */
class ObserverEntry(
    @JvmField val observer: ObserverRegistry.Observer,
    @JvmField val ids: List<Any?>,
    @JvmField val names: List<Any?>,
) {
    /** The set a change of the only watched id reports. */
    @JvmField
    val singleNameSet: Set<Any?> = if (names.size == 1) setOf(names[0]) else emptySet()
}
