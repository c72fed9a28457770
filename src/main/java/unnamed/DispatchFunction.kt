/*
 * Forwards one argument to one of six receiver operations chosen by kind, casting the receiver and
 * the argument to the types that operation needs. The operations reset tracked view interactions,
 * persist two boolean settings and mirror them in memory, notify observers whose ids changed,
 * report an error, or hand an action to a view model. Every branch returns Unit, and a receiver or
 * argument of the wrong type fails with a ClassCastException.
 */
package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference; [kind] selects which receiver method [invoke] forwards to.
 */
class DispatchFunction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                onFlagChanged(p1 as Boolean)
                return Unit
            }
            1 -> {
                setDebugMode(p1 as Boolean)
                return Unit
            }
            2 -> {
                setUseDebugAdId(p1 as Boolean)
                return Unit
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                onIdsChanged(p1 as Set<Any?>)
                return Unit
            }
            4 -> {
                onError(p1 as Throwable?)
                return Unit
            }
            else -> {
                onAction(p1 as VpnAction)
                return Unit
            }
        }
    }

    /**
     * True activates the manager. With false and a source set, an EntryTask is launched with mode
     * 0 for each stored interaction and mode 1 for the current one. The table and current are then
     * emptied even if no source was set.
     */
    private fun onFlagChanged(enabled: Boolean) {
        val manager = receiver as ViewInteractions
        val table = manager.entries
        if (enabled) {
            manager.activate()
        } else {
            if (manager.source != null) {
                val elements = table.elements
                val metadata = table.metadata
                // With fewer than two metadata words lastIndex is negative, and no slots are
                // walked.
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var index = 0
                    // Walks the packed metadata words; a byte below 0x80 marks an occupied slot.
                    while (true) {
                        var slot = metadata[index]
                        if ((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {
                            // Only index == lastIndex makes the inverted difference negative, so
                            // count is 8 for earlier words and 7 at lastIndex. That shorter count
                            // then ends the loop.
                            val count = 8 - ((index - lastIndex).inv() ushr 31)
                            for (offset in 0 until count) {
                                if ((slot and 0xffL) < 128L) {
                                    // Each word covers eight elements, so word 2, byte 5 reads
                                    // elements[21].
                                    val entry = elements[(index shl 3) + offset] as Interaction
                                    CoroutineHelpers.launch(manager.scope(), null, EntryTask(manager, entry, null, 0), 3)
                                }
                                slot = slot shr 8
                            }
                            if (count != 8) {
                                break
                            }
                        }
                        if (index == lastIndex) {
                            break
                        }
                        index++
                    }
                }
                val current = manager.current
                if (current != null) {
                    CoroutineHelpers.launch(manager.scope(), null, EntryTask(manager, current, null, 1), 3)
                }
            }
            table.clear()
            manager.current = null
        }
    }

    private fun setDebugMode(isDebug: Boolean) {
        val store = receiver as AppSettings
        // apply() queues the preference write asynchronously, and the in-memory holder is updated
        // right after without waiting for it.
        store.prefs.edit().putBoolean("debug_mode", isDebug).apply()
        store.debugMode.update(null, isDebug)
    }

    private fun setUseDebugAdId(useDebug: Boolean) {
        val store = receiver as AppSettings
        store.prefs.edit().putBoolean("use_debug_ad_id", useDebug).apply()
        store.useDebugAdId.update(null, useDebug)
    }

    private fun onIdsChanged(changedIds: Set<Any?>) {
        val registry = receiver as ObserverRegistry
        val lock = registry.lock
        lock.lock()
        // Snapshot the entries under the lock, notify outside of it.
        val snapshot = try {
            registry.observers.values.toList()
        } finally {
            lock.unlock()
        }
        for (item in snapshot) {
            val entry = item as ObserverEntry
            val ids = entry.ids
            // With ids [a, b, c] and changedIds {b}, the else branch yields {names[1]}. A single
            // id uses the prebuilt singleNameSet, and no ids give an empty set.
            val shared: Set<Any?> = when (ids.size) {
                0 -> emptySet()
                1 -> if (changedIds.contains(ids[0])) entry.singleNameSet else emptySet()
                else -> buildSet<Any?> {
                    var index = 0
                    for (id in ids) {
                        val next = index + 1
                        if (changedIds.contains(id)) {
                            add(entry.names[index])
                        }
                        index = next
                    }
                }
            }
            // Observers are notified only of changes that touch at least one of their ids.
            if (!shared.isEmpty()) {
                entry.observer.notifyChanged(shared)
            }
        }
    }

    private fun onError(throwable: Throwable?) {
        (receiver as ErrorReporter).report(throwable)
    }

    private fun onAction(action: VpnAction) {
        (receiver as VpnViewModel).handle(action)
    }
}
