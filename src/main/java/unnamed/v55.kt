package unnamed

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.TreeSet
import java.util.concurrent.CopyOnWriteArraySet

// The listener-set half of PushRecallManager (its first two constructors): holders, events, the
// iteration-finished callback and the handler that flushes it.

/** An event delivered to one listener. */
fun interface y45 {
    fun a(listener: Any)
}

/** Called once per listener after a round of events, with the event ids it received. */
fun interface j55 {
    fun g(listener: Any, flags: Set<Int>)
}

/**
 * One registered listener [a]: [b] gathers the ids of the events since the last
 * iteration-finished call, [c] says such events are waiting, [d] that it was released.
 */
class v55(@JvmField val a: Any) {
    @JvmField
    var b = Flags()

    @JvmField
    var c = false

    @JvmField
    var d = false

    /** Delivers [event] unless released; [eventId] -1 records no flag. */
    fun invoke(eventId: Int, event: y45) {
        if (d) return
        if (eventId != -1) b.add(eventId)
        c = true
        event.a(a)
    }

    /** Reports the gathered flags once and starts a new gathering. */
    fun iterationFinished(finished: j55) {
        if (d || !c) return
        val flags = b.m()
        b = Flags()
        c = false
        finished.g(a, flags)
    }

    override fun equals(other: Any?): Boolean = other is v55 && a == other.a

    override fun hashCode(): Int = a.hashCode()

    /** Event ids gathered for one listener. */
    class Flags {
        private val ids = TreeSet<Int>()

        fun add(id: Int): Flags {
            ids.add(id)
            return this
        }

        /** The ids so far, as an unmodifiable set. */
        fun m(): Set<Int> = java.util.Collections.unmodifiableSet(TreeSet(ids))
    }
}

/** Makes the handler a listener set flushes its iteration-finished calls on. */
fun interface br3 {
    fun r(looper: Looper, callback: Handler.Callback?): gg5

    companion object {
        /** Handlers over the platform [Handler]. */
        @JvmField
        val a = br3 { looper, callback -> gg5(Handler(looper, callback)) }
    }
}

/** A [Handler] with a small pool of message holders. */
class gg5(@JvmField val a: Handler) {
    companion object {
        private const val POOL_LIMIT = 50
        private val pool = ArrayList<dg5>(POOL_LIMIT)

        /** A holder from the pool, or a new one. */
        @JvmStatic
        fun g(): dg5 = synchronized(pool) { if (pool.isEmpty()) dg5() else pool.removeAt(pool.size - 1) }

        /** Returns [holder] to the pool. */
        @JvmStatic
        fun f(holder: dg5) {
            holder.a = null
            synchronized(pool) { if (pool.size < POOL_LIMIT) pool.add(holder) }
        }
    }
}

/** A pooled holder of one [Message]. */
class dg5 {
    @JvmField
    var a: Message? = null
}

/** Handler callbacks by kind: 0 flushes a PushRecallManager listener set's iteration-finished calls. */
class t65(private val kind: Int, private val owner: Any) : Handler.Callback {
    @Suppress("UNCHECKED_CAST")
    override fun handleMessage(msg: Message): Boolean = when (kind) {
        0 -> {
            val set = owner as PushRecallManager
            val finished = set.listener as j55
            val handler = (set.handler as gg5).a
            for (holder in set.prefs as CopyOnWriteArraySet<v55>) {
                holder.iterationFinished(finished)
                // A newer flush is queued: it reports the rest.
                if (handler.hasMessages(1)) break
            }
            true
        }
        else -> false
    }
}

/** Queued work by kind: 1 delivers event [c] with id [a] to the listener snapshot [b]. */
class p40(private val a: Int, private val kind: Int, private val b: Any?, private val c: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            1 -> for (holder in b as Collection<v55>) holder.invoke(a, c as y45)
            else -> throw IllegalStateException("Unknown queued work kind $kind")
        }
    }
}

/** State checks. */
object lu {
    @JvmStatic
    fun X(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }
}
