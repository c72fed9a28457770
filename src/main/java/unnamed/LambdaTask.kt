/*
 * Bundles many unrelated callbacks into one function type. kind picks a branch, and target and arg
 * are cast to whatever that branch expects, so a wrong pairing fails with ClassCastException only
 * when invoked. The branches cover outline recomputation, composition slot search, peer stream and
 * settings handling, alternate-name validation, hash-set iteration, and app update, permission,
 * preference and screen-stack actions. Kinds 2, 8, 9, 11 and 17 return a value, while most others
 * return Unit. Kind 6 schedules kind 7, and the two share one reference holding the merged
 * settings.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.util.Log

import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashMap

import kotlin.Pair
import kotlin.Unit
import kotlin.jvm.internal.Ref

class LambdaTask(val kind: Int, val target: Any?, val arg: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> { (target as EventTarget).dispatch(arg as Any); Unit }
        1 -> {
            val node = target as OutlineNode
            val drawScope = arg as NodeDrawScope
            // Rebuilds the outline from the current canvas size and layout direction on every run,
            // replacing the previous one.
            node.outline = node.shape.outlineFor(drawScope.canvasScope.size(), drawScope.getLayoutDirection(), drawScope)
            Unit
        }
        2 -> {
            val probe = target as CompositionProbe
            val value = arg
            val composer = probe.composer
            val buffer = composer.groupTable
            val backStack = buffer.openReader()
            var result: GroupPosition? = null
            try {
                // Find the first group whose key or one of whose slots holds the entry
                var index = 0
                search@ while (index < buffer.groupCount) {
                    if (backStack.hasGroupKey(index)) {
                        val element = backStack.groupKey(index)
                        if (element === value || (element as? KeyedWrapper)?.value === value) {
                            // A match on the group key has no slot position, so slot is null.
                            result = GroupPosition(index, null)
                            break
                        }
                    }
                    val groups = backStack.groups
                    val slot = GroupLayout.dataIndex(index, groups)
                    val next = index + 1
                    // The slot count for this group is the next group's recorded value minus this
                    // group's data index. The last group runs up to the reader's total slot count.
                    val until = (if (next < backStack.groupCount) groups[next * GroupLayout.SIZE + 4] else backStack.slotCount) - slot
                    for (remaining in 0 until until) {
                        val component = backStack.slotAt(index, remaining)
                        if (component === value || (component as? KeyedWrapper)?.value === value) {
                            result = GroupPosition(index, remaining)
                            break@search
                        }
                    }
                    index = next
                }
            } finally {
                // The first reader is closed before a second one is opened for collection, even if
                // the search throws.
                backStack.close()
            }
            val trace = if (result != null) {
                val group = result.group
                val slot = result.slot
                val reader = buffer.openReader()
                val collected = try {
                    TraceBuilder.collect(reader, group, slot)
                } finally {
                    reader.close()
                }
                // The local trace comes first and the parent's trace after it. With no match the
                // list is empty but traceKey is still returned.
                collected + composer.parentTrace()
            } else emptyList()
            TraceResult(trace, composer.traceKey)
        }
        3 -> {
            val state = target as BackfillState
            val session = arg as BackfillSession
            // timeoutTask is cleared before finishing, so the state no longer points at this
            // timeout once the session ends with "backfill_timeout".
            state.timeoutTask = null
            session.finishWith("backfill_timeout")
            Unit
        }
        4 -> {
            (target as Ref.ObjectRef<Any?>).element = ValueResolver.resolve(arg as ResolveSource, ResolveMode.DEFAULT)
            Unit
        }
        5 -> {
            val parent = target as PeerConnection
            val stream = arg as PeerStream
            try {
                parent.listener.onStream(stream)
            } catch (error: IOException) {
                LogSink.current.log(Log.INFO, "Http2Connection.Listener failure for " + parent.connectionName, error)
                try {
                    stream.close(FrameError.PROTOCOL_ERROR, error)
                } catch (ignored: IOException) {}
            }
            Unit
        }
        6 -> {
            val readerRunnable = target as ConnectionReader
            val settings = arg as PeerSettings
            val merged = Ref.ObjectRef<PeerSettings>()
            val connection = readerRunnable.connection

            var deltaWindow = 0L
            var streamsToUpdate: Array<PeerStream>? = null

            // The writer lock is taken before the connection lock, so merging, storing and
            // acknowledging the settings happen without another write in between. Any path that
            // takes both locks must use this same order.
            synchronized(connection.writer) {
                synchronized(connection) {
                    val existingSettings = connection.peerSettings
                    val defaultSettings = PeerSettings()

                    // Copy the current settings
                    for (bit in 0 until 10) {
                        // Existing values are copied first and incoming ones second, so for any of
                        // the 10 bits set in both, the incoming value wins.
                        if (existingSettings.mask and (1 shl bit) != 0) {
                            defaultSettings.set(bit, existingSettings.values[bit])
                        }
                    }
                    // Apply the incoming settings on top
                    for (bit in 0 until 10) {
                        if (settings.mask and (1 shl bit) != 0) {
                            defaultSettings.set(bit, settings.values[bit])
                        }
                    }

                    merged.element = defaultSettings
                    // For example, an initial window going from 65535 to 131070 gives a delta of
                    // 65535, which is later added to each open stream's sendWindow. A shrink gives
                    // a negative delta.
                    deltaWindow = defaultSettings.initialWindowSize().toLong() - existingSettings.initialWindowSize().toLong()

                    // Streams are captured only when the window changed, and they are adjusted
                    // after the connection lock is released.
                    if (deltaWindow != 0L && !connection.streams.isEmpty()) {
                        streamsToUpdate = connection.streams.values.toTypedArray<PeerStream>()
                    }

                    val finalSettings = merged.element
                    connection.peerSettings = finalSettings

                    // Schedule the listener's onSettings callback
                    TaskQueues.schedule(connection.taskQueue, connection.connectionName + " onSettings", LambdaTask(7, connection, merged))
                }

                try {
                    connection.writer.applyAndAckSettings(merged.element)
                } catch (connectionError: IOException) {
                    val errorStatus = FrameError.PROTOCOL_ERROR
                    // A failed acknowledgement closes the whole connection, passing PROTOCOL_ERROR
                    // as both error codes.
                    connection.close(errorStatus, errorStatus, connectionError)
                }
            }

            streamsToUpdate?.forEach { stream ->
                synchronized(stream) {
                    stream.sendWindow = stream.sendWindow + deltaWindow
                    // Waiters are woken only when the window grows, since a shrink gives a blocked
                    // writer nothing more to send.
                    if (deltaWindow > 0L) {
                        (stream as java.lang.Object).notifyAll()
                    }
                }
            }
            Unit
        }
        7 -> {
            val connection = target as PeerConnection
            val settings = arg as Ref.ObjectRef<PeerSettings>
            connection.listener.onSettings(connection, settings.element)
            Unit
        }
        8 -> {
            val descriptor = target as FieldDescriptor
            val config = arg as FormatConfig
            val result: MutableMap<String, Int> = LinkedHashMap()
            // The descriptor is checked against the config before any names are gathered.
            NamingChecks.verify(config, descriptor)
            val elementsCount = descriptor.elementCount()
            for (i in 0 until elementsCount) {
                val elementAnnotations = descriptor.elementAnnotations(i)
                val nameHints = ArrayList<AlternateNames>()
                for (candidate in elementAnnotations) {
                    if (candidate is AlternateNames) nameHints.add(candidate)
                }
                // singleOrNull yields null when an element has no AlternateNames or more than one,
                // and then that element adds no names.
                val nameHint = nameHints.singleOrNull()
                nameHint?.names()?.forEach { name ->
                    val elementType = if (descriptor.kind() == FieldKind.ENUM) "enum value" else "property"
                    // A repeated name throws, naming both elements. For example, if element 0 and
                    // element 2 both list "a", the throw happens while element 2 is processed and
                    // reports element 0 as the earlier owner.
                    if (name in result) {
                        throw NameConflictException("The suggested name '$name' for $elementType ${descriptor.elementName(i)} is already one of the names for $elementType ${descriptor.elementName(MapLookup.require(name, result).toInt())} in $descriptor")
                    }
                    result[name] = i
                }
            }
            // With no names collected, the shared empty map is returned instead of the
            // LinkedHashMap.
            if (result.isEmpty()) emptyMap<String, Int>() else result
        }
        9 -> ProviderBinding(target as ProviderKey, emptyMap<Any?, Any?>(), arg as ProviderFactory)
        10 -> {
            val pendingWork = target as PendingWork
            val onComplete = arg as WorkCallback
            // The callback runs only if the counter reads zero right now. Otherwise nothing
            // happens here and nothing is retried.
            if (pendingWork.counter.get() == 0) onComplete.invoke()
            Unit
        }
        11 -> {
            val context = target as Context
            val spec = arg as StoreSpec
            // The file name is spec.name plus ".preferences_pb", so "settings" becomes
            // "settings.preferences_pb".
            StoreFiles.fileFor(context, spec.name + ".preferences_pb")
        }
        12 -> {
            val set = target as ObserverSet
            val consumer = arg as ItemCollector
            val elements = set.elements
            val controlWords = set.metadata
            // Groups 0 through maxIndex are scanned, and a negative maxIndex means there is
            // nothing to visit.
            val maxIndex = controlWords.size - 2

            if (maxIndex >= 0) {
                var currentGroup = 0
                while (true) {
                    val controlWord = controlWords[currentGroup]
                    // Skip groups whose control bytes are all empty or deleted
                    if ((controlWord.inv() shl 7) and controlWord and -9187201950435737472L != -9187201950435737472L) {
                        // The expression is 0 for every group before maxIndex, giving 8 bytes, and
                        // 1 for the group at maxIndex, giving 7 bytes.
                        val endByte = 8 - ((currentGroup - maxIndex).inv() ushr 31)
                        var wordValue = controlWord

                        for (byteIdx in 0 until endByte) {
                            // A control byte below 0x80 marks an occupied slot
                            if ((wordValue and 255L) < 128L) {
                                // Each group covers 8 elements, so group 2, byte 3 maps to element
                                // 19.
                                val arrayIdx = (currentGroup shl 3) + byteIdx
                                consumer.collect(elements[arrayIdx])
                            }
                            wordValue = wordValue shr 8
                        }
                        // A partial scan happens only at the last group, so it ends the loop
                        // there.
                        if (endByte != 8) break
                    }
                    if (currentGroup == maxIndex) break
                    currentGroup++
                }
            }
            Unit
        }
        13 -> {
            val updateFlow = target as UpdateChecker
            val updateState = arg as StateHolder
            val analytics = AppGraph.analyticsReporter
                ?: throw UninitializedPropertyAccessException("lateinit property analyticsReporter has not been initialized")
            // The event flag is true only when latest_version_code is above 1002. A missing key
            // defaults to 1, which gives false.
            analytics.logEvent("version_check", EventParams.of(Pair("has_update", updateFlow.config().optLong("latest_version_code", 1L) > 1002L)))

            updateFlow.remoteConfig.fetchLatest().addOnSuccessListener(SwitchListener(8, SwitchAction(5, updateFlow))).addOnFailureListener(SwitchListener(9, updateFlow))

            // The state is set from the config values readable at this point, right after the
            // fetch listeners are attached, without waiting for them.
            updateState.setValue(
                UpdateInfo(
                    latestVersion = updateFlow.string("latest_version_name", "1.0"),
                    releaseNotes = updateFlow.string("release_notes", "Bug fixes and performance improvements to make your connection faster and safer."),
                    publishedAt = updateFlow.string("published_at", "2026.06.05 12:12"),
                    downloadUrl = updateFlow.string("url", "https://downloads.example"),
                    isUpdateAvailable = updateFlow.config().optLong("latest_version_code", 1L) > 1002L,
                    isForceEnabled = updateFlow.config().optBoolean("force_enabled", false)
                )
            )
            Unit
        }
        14 -> {
            val guard = target as Ref.BooleanRef
            val once = arg as () -> Unit
            // The shared guard lets the action run at most once, however many times this task is
            // invoked.
            if (!guard.element) {
                guard.element = true
                once.invoke()
            }
            Unit
        }
        15 -> {
            val context = target as Context
            val dialogStateState = arg as StateHolder
            val analytics = AppGraph.analyticsReporter
                ?: throw UninitializedPropertyAccessException("lateinit property analyticsReporter has not been initialized")
            analytics.logEvent("cusnotif_perm_result", EventParams.of(Pair("grante", "yes")))
            // The dialog is closed before the notification settings screen opens for this app's
            // package.
            dialogStateState.setValue(false)
            val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
                putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
            }
            context.startActivity(intent)
            Unit
        }
        16 -> {
            val upgradeData = target as UpdateInfo
            val pendingUpdate = arg as StateHolder
            val analytics = AppGraph.analyticsReporter
                ?: throw UninitializedPropertyAccessException("lateinit property analyticsReporter has not been initialized")
            AnalyticsReporter.trackEvent("upgrade_cancel", analytics)
            // The pending update is cleared unless it is both forced and available, so a forced,
            // available update stays pending after cancel.
            if (!upgradeData.isForceEnabled || !upgradeData.isUpdateAvailable) pendingUpdate.setValue(null)
            Unit
        }
        // Opens the named preferences in private mode and returns them.
        17 -> (target as Context).getSharedPreferences(arg as String, Context.MODE_PRIVATE)
        18 -> {
            val key = target as ScreenKey
            val stack = arg as ScreenStack
            // Nothing happens for the active key. For any other key, all queued entries with that
            // key are removed and the listener handle is released through its owner, if there is
            // one.
            if (key != stack.activeKey) {
                val queue = stack.entries
                queue.removeAll { pending -> pending.key == key }
                stack.listenerHandle?.let { handle -> handle.owner?.release(handle, null) }
            }
            Unit
        }
        else -> (target as (HomeSection) -> Unit).invoke(arg as HomeSection)
    }
}
