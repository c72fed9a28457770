/*
 * Delivers events to registered listeners and then tells each listener, once per round, which
 * event ids it received. A ListenerEventTask of kind 1 runs an event over a snapshot of holders.
 * Each holder records the id and notes that a finished call is owed. A ListenerSetCallback of kind
 * 0 runs on the manager's handler and makes those finished calls in order. It stops early when a
 * newer flush message is queued. HandlerWrapper keeps a bounded pool of message holders that
 * threads share under a lock.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.TreeSet
import java.util.concurrent.CopyOnWriteArraySet

// The listener-set half of PushRecallManager (its first two constructors): holders, events, the
// iteration-finished callback and the handler that flushes it.

/** An event delivered to one listener. */
fun interface ListenerEvent {
    fun invoke(listener: Any)
}

/** Called once per listener after a round of events, with the event ids it received. */
fun interface IterationFinishedEvent {
    fun invoke(listener: Any, flags: Set<Int>)
}

/**
 * One registered [listener]: [flags] gathers the ids of the events since the last
 * iteration-finished call, [needsIterationFinished] says such events are waiting, [released] that
 * it was released.
 */
class ListenerHolder(@JvmField val listener: Any) {
    /**
     * Replaced after each report, so a set already handed out never changes.
     */
    @JvmField
    var flags = Flags()

    @JvmField
    var needsIterationFinished = false

    @JvmField
    var released = false

    /** Delivers [event] unless released; [eventId] -1 records no flag. */
    fun invoke(eventId: Int, event: ListenerEvent) {
        // A released holder records nothing and delivers nothing.
        if (released) return
        if (eventId != -1) flags.add(eventId)
        needsIterationFinished = true
        event.invoke(listener)
    }

    /** Reports the gathered flags once and starts a new gathering. */
    fun iterationFinished(finished: IterationFinishedEvent) {
        // With nothing waiting no call is made, so a listener hears at most once per round.
        if (released || !needsIterationFinished) return
        val gathered = flags.build()
        // Reset before the callback runs, so events the callback itself triggers are gathered for
        // the next round.
        flags = Flags()
        needsIterationFinished = false
        finished.invoke(listener, gathered)
    }

    /**
     * Equality follows the listener, so a set holds one holder per listener.
     */
    override fun equals(other: Any?): Boolean = other is ListenerHolder && listener == other.listener

    override fun hashCode(): Int = listener.hashCode()

    /** Event ids gathered for one listener. */
    class Flags {
        // Sorted and unique: adding 5, 2 and 5 builds {2, 5}.
        private val ids = TreeSet<Int>()

        fun add(id: Int): Flags {
            ids.add(id)
            return this
        }

        /** The ids so far, as an unmodifiable set. */
        fun build(): Set<Int> = java.util.Collections.unmodifiableSet(TreeSet(ids))
    }
}

/** Makes the handler a listener set flushes its iteration-finished calls on. */
fun interface HandlerFactory {
    fun createHandler(looper: Looper, callback: Handler.Callback?): HandlerWrapper

    /**
     * DEFAULT wraps a plain platform Handler on the given looper.
     */
    companion object {
        /** Handlers over the platform [Handler]. */
        @JvmField
        val DEFAULT = HandlerFactory { looper, callback -> HandlerWrapper(Handler(looper, callback)) }
    }
}

/** A [Handler] with a small pool of message holders. */
class HandlerWrapper(@JvmField val handler: Handler) {
    companion object {
        /**
         * At most 50 holders are kept, and extra recycled ones are dropped.
         */
        private const val POOL_LIMIT = 50
        private val pool = ArrayList<MessageHolder>(POOL_LIMIT)

        /** A holder from the pool, or a new one. */
        @JvmStatic
        fun obtainMessageHolder(): MessageHolder = synchronized(pool) { if (pool.isEmpty()) MessageHolder() else pool.removeAt(pool.size - 1) }

        /** Returns [holder] to the pool. */
        @JvmStatic
        fun recycleMessageHolder(holder: MessageHolder) {
            // The message is cleared before pooling, so the pool keeps no Message alive.
            holder.message = null
            synchronized(pool) { if (pool.size < POOL_LIMIT) pool.add(holder) }
        }
    }
}

/** A pooled holder of one [Message]. */
class MessageHolder {
    @JvmField
    var message: Message? = null
}

/** Handler callbacks by kind: 0 flushes a PushRecallManager listener set's iteration-finished calls. */
class ListenerSetCallback(private val kind: Int, private val owner: Any) : Handler.Callback {
    /**
     * Returning true marks the message handled; false for other kinds lets the Handler's own
     * handleMessage run.
     */
    @Suppress("UNCHECKED_CAST")
    override fun handleMessage(msg: Message): Boolean = when (kind) {
        0 -> {
            val set = owner as PushRecallManager
            val finished = set.listener as IterationFinishedEvent
            val handler = (set.handler as HandlerWrapper).handler
            // Iterates a copy-on-write snapshot, so holders added during the loop wait for the
            // next flush.
            for (holder in set.prefs as CopyOnWriteArraySet<ListenerHolder>) {
                holder.iterationFinished(finished)
                // A newer flush is queued: it reports the rest.
                if (handler.hasMessages(1)) break
            }
            true
        }
        else -> false
    }
}

/** Queued work by kind: 1 delivers [event] with id [eventId] to the listener snapshot [listeners]. */
class ListenerEventTask(private val eventId: Int, private val kind: Int, private val listeners: Any?, private val event: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // The snapshot was taken when the work was queued, and holders released since then
            // skip the event.
            1 -> for (holder in listeners as Collection<ListenerHolder>) holder.invoke(eventId, event as ListenerEvent)
            else -> throw IllegalStateException("Unknown queued work kind $kind")
        }
    }
}

/** State checks. */
object Assertions {
    @JvmStatic
    fun checkState(expression: Boolean) {
        // Throws with no message when the condition fails.
        if (!expression) throw IllegalStateException()
    }
}
