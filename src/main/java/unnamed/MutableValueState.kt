/*
 * Provides observable values with change detection. Reads of a MutableValueState are recorded only
 * while a ReadObserver.observeReads block runs on the same thread, linking the state to that
 * observer and scope. A write that the state's policy counts as a change notifies each registered
 * observer, which calls the callback of every scope that read the state. Recording uses a
 * thread-local "active reading", and both maps and each observer set are guarded by locks.
 */
package unnamed

/** When a new state value counts as the same as the old one, so that readers are not told. */
enum class StatePolicies {
    /** Every write is a change. */
    NEVER_EQUAL,

    /** A change when `!=` holds. */
    STRUCTURAL;

    /**
     * With STRUCTURAL, writing 5 over 5 is skipped. With NEVER_EQUAL, every setValue notifies.
     */
    fun equivalent(a: Any?, b: Any?): Boolean = when (this) {
        NEVER_EQUAL -> false
        STRUCTURAL -> a == b
    }
}

/**
 * A value whose reads a [ReadObserver] records; a write that [policy] counts as a change calls
 * back every scope that read it.
 */
class MutableValueState(private var current: Any?, @JvmField val policy: StatePolicies) {
    /**
     * These are the observers that recorded a read of this state. clear removes an observer once
     * none of its scopes still read the state.
     */
    private val observers = LinkedHashSet<ReadObserver>()

    /**
     * The read is recorded before the value is returned. Outside an observeReads block nothing is
     * recorded.
     */
    fun getValue(): Any? {
        ReadObserver.recordRead(this)
        return current
    }

    fun setValue(value: Any?) {
        // An equivalent write changes nothing and tells no one.
        if (policy.equivalent(current, value)) return
        current = value
        // Observers are copied under the lock and called outside it, so a callback may observe or
        // clear again without a concurrent-modification error.
        val toTell = synchronized(observers) { observers.toList() }
        for (observer in toTell) observer.onStateChanged(this)
    }

    /**
     * Runs blocks while recording which states they read, per scope; when one of those states
     * changes, the scope's callback gets the scope. Callbacks run on the writing thread.
     */
    class ReadObserver {
        /**
         * Maps each scope to the states it read.
         */
        private val reads = HashMap<Any, MutableSet<MutableValueState>>()
        /**
         * Maps each scope to the callback for its changes.
         */
        private val callbacks = HashMap<Any, ObserverCallback>()

        /**
         * The scope's old reads are dropped first, so only the reads of this run count afterwards.
         */
        fun observeReads(scope: Any, onChanged: ObserverCallback, block: () -> Unit) {
            clear(scope)
            synchronized(this) { callbacks[scope] = onChanged }
            // The previous reading is restored in finally, so a nested observeReads hands
            // recording back to the outer block, even when block throws.
            val previous = active.get()
            active.set(Reading(this, scope))
            try {
                block()
            } finally {
                active.set(previous)
            }
        }

        /** Forgets what [scope] read. */
        fun clear(scope: Any) {
            // When the scope is unknown, remove returns null and the method stops there.
            val states = synchronized(this) {
                callbacks.remove(scope)
                reads.remove(scope)
            } ?: return
            for (state in states) {
                // The observer stays registered on a state while any other scope still reads it.
                val stillRead = synchronized(this) { reads.values.any { state in it } }
                if (!stillRead) synchronized(state.observers) { state.observers.remove(this) }
            }
        }

        internal fun onStateChanged(state: MutableValueState) {
            val changed = synchronized(this) {
                // Scopes are matched and their callbacks copied under the lock, and the callbacks
                // then run outside it.
                reads.filterValues { state in it }.keys.mapNotNull { scope -> callbacks[scope]?.let { scope to it } }
            }
            for ((scope, callback) in changed) callback.onChanged(scope)
        }

        private fun record(scope: Any, state: MutableValueState) {
            // A duplicate read of the same state in one scope is stored once.
            synchronized(this) { reads.getOrPut(scope) { LinkedHashSet() }.add(state) }
            synchronized(state.observers) { state.observers.add(this) }
        }

        private class Reading(val observer: ReadObserver, val scope: Any)

        companion object {
            /**
             * Each thread has its own active reading, so reads on other threads are not attributed
             * to a block.
             */
            private val active = ThreadLocal<Reading?>()

            internal fun recordRead(state: MutableValueState) {
                val reading = active.get() ?: return
                reading.observer.record(reading.scope, state)
            }
        }
    }
}
