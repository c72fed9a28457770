/*
 * Tracks which layout nodes read keyed values on a wrapper and asks those nodes to lay out again
 * when the values change. updateLayerBlock uses the ruler block's identity and the rounded root
 * position and size to decide whether to rerun. When it reruns, performObservedLayout observes
 * reads under OnLayoutKey, then turns each observerBuffer state into either invalidated readers or
 * newly added keys. It then compacts the buffer and requests relayouts. addReader fills
 * observerMap with weak references to readers, keyed by TrackedKey, and requests use the lookahead
 * variant whenever isLookingAhead is true.
 */
package unnamed

/**
 * Placeable base that remembers which layout nodes read its keyed values
 * and asks them to lay out again when those values change.
 */
abstract class NodeWrapper : Placeable(), MeasureScope, PlacementOwner {
    /**
     * Created on first use by getLayoutDelegate. updateLayerBlock compares against its hasLayout,
     * position and size.
     */
    @JvmField
    var layoutDelegate: LookaheadDelegate? = null

    /**
     * Holds the ruler block of the last result that went through observed layout, compared by
     * identity rather than equality.
     */
    @JvmField
    var lastLayerBlock: Function1<*, *>? = null

    /**
     * Reused across passes; updateLayerBlock only swaps its measure result.
     */
    @JvmField
    var layer: LayerHolder? = null

    @JvmField
    var isPlaced = false

    @JvmField
    var placementLocked = false

    // While set, updateLayerBlock leaves the tracked readers untouched.
    @JvmField
    var rulersFrozen = false

    /**
     * Holds parallel keys and states arrays plus a size, which performObservedLayout reads and
     * compacts. Descendants also search its keys when they look for the wrapper that tracks a key.
     */
    @JvmField
    var observerBuffer: ObserverBuffer? = null

    /**
     * Maps each TrackedKey to a set of weak references to the layout nodes that read it. Collected
     * nodes therefore drop out, and addReader prunes them.
     */
    @JvmField
    var observerMap: ObserverMap? = null

    @JvmField
    val drawHandler = DrawHandler(0, this)

    /**
     * Wrappers whose parent belongs to the same layout node always accept the flag. Otherwise the
     * flag changes only while the parent node is laying out or lookahead laying out, so a wrapper
     * with no parent never updates it.
     */
    final override fun setPlaced(placed: Boolean) {
        val parentNode = getParent()?.getLayoutNode()
        if (parentNode == getLayoutNode()) {
            isPlaced = placed
            return
        }
        val parentState = parentNode?.layoutDelegate?.layoutState
        if (parentState != LayoutState.LayingOut && parentState != LayoutState.LookaheadLayingOut) {
            return
        }
        isPlaced = placed
    }

    override fun isLookingAhead(): Boolean = false

    final override fun createMeasureResult(
        width: Int,
        height: Int,
        alignmentLines: Map<AlignmentLine, Int>,
        rulers: Function1<*, *>?,
        placementBlock: Function1<*, *>
    ): MeasureResult {
        // Masking off the low 24 bits leaves any higher bit or the sign bit. For example, 16777216
        // or -1 throws, while 0 and 16777215 pass.
        if ((width and 0xffffff.inv()) != 0 || (height and 0xffffff.inv()) != 0) {
            Checks.throwIllegalArgument(
                "Size($width x $height) is out of range. Each dimension must be between 0 and 16777215."
            )
        }
        return NodeMeasureResult(width, height, alignmentLines, rulers, placementBlock, this)
    }

    final override fun getAlignmentLine(alignmentLine: AlignmentLine): Int {
        // Without lookahead, or when the line position is Int.MIN_VALUE, the sentinel
        // Int.MIN_VALUE is returned.
        if (hasLookahead()) {
            val linePos = calculateAlignmentLine(alignmentLine)
            if (linePos != Int.MIN_VALUE) {
                // For example, a line at 10 on a wrapper placed at x 5, y 7 gives 15 for a
                // vertical line and 17 for any other line.
                val position = placedPosition
                // Vertical lines are shifted by x (high 32 bits), all others by y (low 32 bits).
                return linePos + (if (alignmentLine is VerticalAlignmentLine) position shr 32 else position and 0xffffffffL).toInt()
            }
        }
        return Int.MIN_VALUE
    }

    /**
     * Records [layoutNode] as a reader of [key], first dropping readers that were
     * collected or detached and keys that have no readers left.
     */
    fun addReader(layoutNode: LayoutNode, key: TrackedKey) {
        // The first phase deletes, from every key's reader set, each entry whose node is collected
        // or detached. Both tables are scanned as groups of eight one-byte slots, where a byte
        // below 128 marks an occupied slot at index group times 8 plus slot.
        val map = observerMap
        if (map != null) {
            val sets = map.valueSlots
            val metadata = map.metadata
            val lastGroup = metadata.size - 2
            if (lastGroup >= 0) {
                var group = 0
                while (true) {
                    var slots = metadata[group]
                    if ((slots.inv() shl 7 and slots and -9187201950435737472L) != -9187201950435737472L) {
                        // With lastGroup 2, groups 0 and 1 give (-2).inv() ushr 31 = 0, so they
                        // visit 8 slots. Group 2 gives (0).inv() ushr 31 = 1, so it visits 7
                        // slots, and a count below 8 ends the scan.
                        val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                        for (slot in 0 until slotCount) {
                            if ((slots and 0xffL) < 128L) {
                                val set = sets[(group shl 3) + slot] as ObserverSet
                                val elements = set.elementSlots
                                val setMetadata = set.metadata
                                val lastSetGroup = setMetadata.size - 2
                                if (lastSetGroup >= 0) {
                                    var setGroup = 0
                                    while (true) {
                                        var setSlots = setMetadata[setGroup]
                                        if ((setSlots.inv() shl 7 and setSlots and -9187201950435737472L) != -9187201950435737472L) {
                                            val setSlotCount = 8 - ((setGroup - lastSetGroup).inv() ushr 31)
                                            for (setSlot in 0 until setSlotCount) {
                                                if ((setSlots and 0xffL) < 128L) {
                                                    val index = (setGroup shl 3) + setSlot
                                                    val node = (elements[index] as WeakRef).get() as LayoutNode?
                                                    if (node == null || !node.isAttached) {
                                                        set.removeElementAt(index)
                                                    }
                                                }
                                                setSlots = setSlots shr 8
                                            }
                                            if (setSlotCount != 8) {
                                                break
                                            }
                                        }
                                        if (setGroup == lastSetGroup) {
                                            break
                                        }
                                        setGroup++
                                    }
                                }
                            }
                            slots = slots shr 8
                        }
                        if (slotCount != 8) {
                            break
                        }
                    }
                    if (group == lastGroup) {
                        break
                    }
                    group++
                }
            }
        }
        // The second phase removes keys whose sets are now empty, so no key is left without
        // readers.
        val cleanedMap = observerMap
        if (cleanedMap != null) {
            val metadata = cleanedMap.metadata
            val lastGroup = metadata.size - 2
            if (lastGroup >= 0) {
                var group = 0
                while (true) {
                    var slots = metadata[group]
                    if ((slots.inv() shl 7 and slots and -9187201950435737472L) != -9187201950435737472L) {
                        val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                        for (slot in 0 until slotCount) {
                            if ((slots and 0xffL) < 128L) {
                                val index = (group shl 3) + slot
                                val readers = cleanedMap.valueSlots[index] as ObserverSet
                                if (readers.isEmpty()) {
                                    cleanedMap.removeValueAt(index)
                                }
                            }
                            slots = slots shr 8
                        }
                        if (slotCount != 8) {
                            break
                        }
                    }
                    if (group == lastGroup) {
                        break
                    }
                    group++
                }
            }
        }
        // The third phase creates the map and the key's set only when they are missing, then
        // records a fresh weak reference to the reader.
        var readersByKey = observerMap
        if (readersByKey == null) {
            readersByKey = ObserverMap()
            observerMap = readersByKey
        }
        var readerSet: Any? = readersByKey.get(key)
        if (readerSet == null) {
            readerSet = ObserverSet()
            readersByKey.set(key, readerSet)
        }
        (readerSet as ObserverSet).add(WeakRef(layoutNode))
    }

    /**
     * Readers of keys in any nonzero state other than 3 are invalidated. For state-3 keys, readers
     * are taken from the nearest ancestor that tracks the key. Read observation is skipped without
     * an owner or snapshot observer, but the buffer is still processed.
     */
    fun performObservedLayout(layer: LayerHolder, position: Long, size: Long) {
        val map = observerMap
        var buffer = observerBuffer
        if (buffer == null) {
            buffer = ObserverBuffer()
            observerBuffer = buffer
        }
        val owner = getLayoutNode().owner
        if (owner != null) {
            val snapshotObserver = owner.snapshotObserver
            if (snapshotObserver != null) {
                val block = ObservedRulerBlock(this, position, size, layer)
                snapshotObserver.observer.observeReads(layer, OnLayoutKey, block)
            }
        }
        // Read once, so every request from this pass uses the same mode.
        val lookingAhead = isLookingAhead()
        val invalidated = buffer.invalidatedReaders
        val added = buffer.addedKeys
        val count = buffer.size
        // State-3 keys are gathered for the ancestor hand-off. Any other nonzero state, including
        // state 2, removes the key's readers from this map and queues them.
        for (i in 0 until count) {
            val state = buffer.states[i]
            if (state.toInt() == 3) {
                val key = buffer.keys[i]!!
                added.add(key)
            } else if (state.toInt() != 0 && map != null) {
                val key = buffer.keys[i]!!
                val readers = map.remove(key) as ObserverSet?
                if (readers != null) {
                    invalidated.addAll(readers)
                }
            }
        }

        // Drop the keys still in state 2 and reset every remaining key to state 2.
        val total = buffer.size
        // For states [2, 1, 3] with keys [a, b, c], removed becomes 1 and b moves to slot 0 and c
        // to slot 1. Slot 2 is then nulled, size drops to 2, and every state reads 2.
        var removed = 0
        for (i in 0 until total) {
            val states = buffer.states
            if (states[i].toInt() == 2) {
                removed++
            } else if (removed > 0) {
                val keys = buffer.keys
                keys[i - removed] = keys[i]
            }
            states[i] = 2
        }
        val end = buffer.size
        for (i in end - removed until end) {
            buffer.keys[i] = null
        }
        buffer.size -= removed

        val parent = getParent()
        val addedSlots = added.elementSlots
        val addedMetadata = added.metadata
        val lastAddedGroup = addedMetadata.size - 2
        if (lastAddedGroup >= 0) {
            var group = 0
            while (true) {
                var slots = addedMetadata[group]
                if ((slots.inv() shl 7 and slots and -9187201950435737472L) != -9187201950435737472L) {
                    val slotCount = 8 - ((group - lastAddedGroup).inv() ushr 31)
                    for (slot in 0 until slotCount) {
                        if ((slots and 0xffL) < 128L) {
                            val key = addedSlots[(group shl 3) + slot] as TrackedKey
                            // Because the walk starts at the parent, this wrapper's own buffer is
                            // not consulted. If no ancestor has the key, the walk stops at the
                            // topmost wrapper and its map is used.
                            val start = parent ?: this
                            // Walk up to the nearest wrapper that already tracks this key.
                            var holder = start
                            while (true) {
                                val holderBuffer = holder.observerBuffer
                                if (holderBuffer != null &&
                                    ArrayUtils.contains(key, holderBuffer.keys)
                                ) {
                                    break
                                }
                                holder = holder.getParent() ?: break
                            }
                            val holderMap = holder.observerMap
                            // The readers are removed from the holder's map, so later changes to
                            // that key reach them only after addReader runs again.
                            val readers = if (holderMap != null) holderMap.remove(key) as ObserverSet? else null
                            if (readers != null) {
                                start.invalidateLayers(readers)
                            }
                        }
                        slots = slots shr 8
                    }
                    if (slotCount != 8) {
                        break
                    }
                }
                if (group == lastAddedGroup) {
                    break
                }
                group++
            }
        }
        // This set belongs to the buffer and is reused, so it is emptied for the next pass.
        added.clear()

        val invalidatedSlots = invalidated.elementSlots
        val invalidatedMetadata = invalidated.metadata
        val lastInvalidatedGroup = invalidatedMetadata.size - 2
        if (lastInvalidatedGroup >= 0) {
            var group = 0
            while (true) {
                var slots = invalidatedMetadata[group]
                if ((slots.inv() shl 7 and slots and -9187201950435737472L) != -9187201950435737472L) {
                    val slotCount = 8 - ((group - lastInvalidatedGroup).inv() ushr 31)
                    for (slot in 0 until slotCount) {
                        if ((slots and 0xffL) < 128L) {
                            // Only collected nodes are skipped here; there is no attachment check.
                            val node = (invalidatedSlots[(group shl 3) + slot] as WeakRef).get() as LayoutNode?
                            if (node != null) {
                                if (lookingAhead) {
                                    node.requestLookaheadRelayout(false)
                                } else {
                                    node.requestRelayout(false)
                                }
                            }
                        }
                        slots = slots shr 8
                    }
                    if (slotCount != 8) {
                        break
                    }
                }
                if (group == lastInvalidatedGroup) {
                    break
                }
                group++
            }
        }
        invalidated.clear()
    }

    /**
     * A result without a ruler block drops all tracking. Otherwise observed layout reruns only
     * when the block or the node's placement changed.
     */
    fun updateLayerBlock(result: MeasureResult) {
        val map = observerMap
        if (!rulersFrozen) {
            val block = result.rulerBlock()
            // Every reader of every key is invalidated and the map is emptied. lastLayerBlock is
            // left as it was, and with no map nothing happens at all.
            if (block == null) {
                if (map != null) {
                    val sets = map.valueSlots
                    val metadata = map.metadata
                    val lastGroup = metadata.size - 2
                    if (lastGroup >= 0) {
                        var group = 0
                        while (true) {
                            var slots = metadata[group]
                            if ((slots.inv() shl 7 and slots and -9187201950435737472L) != -9187201950435737472L) {
                                val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                                for (slot in 0 until slotCount) {
                                    if ((slots and 0xffL) < 128L) {
                                        invalidateLayers(sets[(group shl 3) + slot] as ObserverSet)
                                    }
                                    slots = slots shr 8
                                }
                                if (slotCount != 8) {
                                    break
                                }
                            }
                            if (group == lastGroup) {
                                break
                            }
                            group++
                        }
                    }
                    map.clear()
                    return
                }
            } else {
                // A different block always reruns. The same block reruns only when the delegate
                // has a layout and the rounded root position or the size differs from the
                // delegate's values. With no layout, the same block is skipped.
                var changed = lastLayerBlock !== block
                val position: Long
                val size: Long
                if (!changed && getLayoutDelegate().hasLayout) {
                    val coordinates = getLastMeasurement()
                    position = OffsetMath.round(coordinates.localToRoot(0L))
                    size = coordinates.size
                    changed = !PackedOffset.isEqual(position, getLayoutDelegate().position) ||
                        !PackedSize.isEqual(size, getLayoutDelegate().size)
                } else {
                    // A new block is laid out with an unspecified position and a zero size rather
                    // than measured values.
                    size = 0L
                    position = PackedOffset.UNSPECIFIED
                }
                if (changed) {
                    var layer = this.layer
                    if (layer != null) {
                        layer.measureResult = result
                    } else {
                        layer = LayerHolder(result, this)
                        this.layer = layer
                    }
                    performObservedLayout(layer, position, size)
                    lastLayerBlock = result.rulerBlock()
                }
            }
        }
    }

    /**
     * The delegate is created on first call and then kept, so every caller gets the same instance.
     */
    fun getLayoutDelegate(): LookaheadDelegate {
        var delegate = layoutDelegate
        if (delegate == null) {
            delegate = LookaheadDelegate(this)
            layoutDelegate = delegate
        }
        return delegate
    }

    /**
     * Asks every still-referenced layout node in [readers] to lay out again.
     */
    fun invalidateLayers(readers: ObserverSet) {
        val elements = readers.elementSlots
        // A metadata array shorter than two entries has nothing to visit.
        val metadata = readers.metadata
        val lastGroup = metadata.size - 2
        if (lastGroup < 0) return
        var group = 0
        while (true) {
            var slots = metadata[group]
            if ((slots.inv() shl 7 and slots and -9187201950435737472L) != -9187201950435737472L) {
                val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
                for (slot in 0 until slotCount) {
                    if ((slots and 0xffL) < 128L) {
                        val node = (elements[(group shl 3) + slot] as WeakRef).get() as LayoutNode?
                        if (node != null) {
                            // The mode comes from this wrapper, and is read once per node.
                            if (isLookingAhead()) {
                                node.requestLookaheadRelayout(false)
                            } else {
                                node.requestRelayout(false)
                            }
                        }
                    }
                    slots = slots shr 8
                }
                if (slotCount != 8) {
                    return
                }
            }
            if (group == lastGroup) {
                return
            }
            group++
        }
    }

    abstract fun onReplace()

    abstract fun calculateAlignmentLine(alignmentLine: AlignmentLine): Int

    abstract fun getChild(): NodeWrapper?

    abstract fun getLastMeasurement(): Coordinates

    abstract fun hasLookahead(): Boolean

    abstract fun getLayoutNode(): LayoutNode

    abstract fun getMeasureResult(): MeasureResult

    abstract fun getParent(): NodeWrapper?

    abstract fun getPosition(): Long

    companion object {
        /**
         * Serves as the observation key that performObservedLayout passes to observeReads.
         */
        @JvmField
        val OnLayoutKey: ObserverCallback = ObserverCallback.ON_READ_CHANGED

        /**
         * Notifies the alignment lines that depend on the position of [coordinator].
         */
        @JvmStatic
        fun invalidateLayoutOwner(coordinator: Coordinator) {
            // A parent coordinator on another node, or none at all, notifies this node's
            // measure-pass alignment lines. Within the same node, only the lookahead owner's lines
            // are notified, and nothing happens if either the owner or its lines is null.
            val parentCoordinator = coordinator.parentCoordinator
            val layoutNode = coordinator.layoutNode
            if (parentCoordinator?.layoutNode != layoutNode) {
                layoutNode.layoutDelegate.measurePassDelegate.alignmentLines.onAlignmentsChanged()
                return
            }
            val owner = layoutNode.layoutDelegate.measurePassDelegate.lookaheadAlignmentLinesOwner()
            if (owner != null) {
                owner.alignmentLines?.onAlignmentsChanged()
            }
        }
    }
}
