/*
 * Describes a composition's slot table and reads it to find where an object is stored. GroupTable
 * keeps groups as flat five-int records. Its Reader decodes their fields through GroupLayout and
 * resolves object keys and slots. TraceBuilder follows parent links from a found group to the root
 * to build frames. CompositionProbe.find hands the search to LambdaTask and casts its result.
 */
package unnamed

/**
 * Finds where a composition holds an object (LambdaTask 2): the first group whose object key, or
 * one of whose slots, is the object (or a [KeyedWrapper] of it), as a trace from that group up to
 * the root, followed by the trace of the composition's place in its parent.
 */
class CompositionProbe(@JvmField val composer: Composer) {
    /**
     * The cast throws if LambdaTask 2 returns anything other than a TraceResult.
     */
    fun find(value: Any?): TraceResult = LambdaTask(2, this, value).invoke() as TraceResult

    /** A composition's table, its trace key, and the frames of its place in a parent composition. */
    class Composer(
        @JvmField val groupTable: GroupTable,
        @JvmField val traceKey: Any?,
        private val parentFrames: List<TraceBuilder.Frame> = emptyList(),
    ) {
        /**
         * Returns the frames given at construction, which are empty by default.
         */
        fun parentTrace(): List<TraceBuilder.Frame> = parentFrames
    }
}

/** Wraps a value held in a group key or slot, e.g. a remembered object. */
class KeyedWrapper(@JvmField val value: Any?)

/** A group, and the offset of a slot in it (null when the group's key matched). */
data class GroupPosition(val group: Int, val slot: Int?)

/** A found path: frames from the innermost group outwards, and the composition's trace key. */
data class TraceResult(val frames: List<TraceBuilder.Frame>, val key: Any?)

/**
 * Groups are five ints each: key, parent index (-1 at the root), group size (itself and its
 * descendants), object-key index (-1 for none) and the index of its first slot.
 */
object GroupLayout {
    /**
     * The record stride. Group n's fields start at n * 5, so group 2's parent is at groups[11].
     */
    const val SIZE = 5

    @JvmStatic
    fun key(group: Int, groups: IntArray): Int = groups[group * SIZE]

    @JvmStatic
    fun parent(group: Int, groups: IntArray): Int = groups[group * SIZE + 1]

    @JvmStatic
    fun objectKeyIndex(group: Int, groups: IntArray): Int = groups[group * SIZE + 3]

    @JvmStatic
    fun dataIndex(group: Int, groups: IntArray): Int = groups[group * SIZE + 4]
}

/** Builds the trace of a found position. */
object TraceBuilder {
    /** A group's key, and the slot offset where the object was found (innermost frame only). */
    data class Frame(val key: Int, val slot: Int?)

    @JvmStatic
    fun collect(reader: GroupTable.Reader, group: Int, slot: Int?): List<Frame> {
        val frames = ArrayList<Frame>()
        var current = group
        /**
         * Only the innermost frame carries the slot offset; it is cleared after the first frame is
         * added.
         */
        var offset = slot
        /**
         * Parent indices must lead to -1, which ends the walk. For example, group 7 with slot 2,
         * whose parent is 3, whose parent is root 0, gives frames (key 7, 2), (key 3, null), (key
         * 0, null).
         */
        while (current >= 0) {
            frames.add(Frame(reader.key(current), offset))
            offset = null
            current = reader.parent(current)
        }
        return frames
    }
}

/** The groups and slots of a composition, in [GroupLayout] form. */
class GroupTable(
    @JvmField val groups: IntArray,
    @JvmField val groupCount: Int,
    @JvmField val slots: Array<Any?>,
    @JvmField val slotCount: Int,
    @JvmField val objectKeys: Array<Any?>,
) {
    /**
     * Each call returns a new Reader over the same arrays.
     */
    fun openReader(): Reader = Reader(this)

    class Reader internal constructor(private val table: GroupTable) {
        // The reader refers to the table's arrays and counts as they were when it was opened.
        @JvmField
        val groups: IntArray = table.groups

        @JvmField
        val groupCount: Int = table.groupCount

        @JvmField
        val slotCount: Int = table.slotCount

        var closed = false
            private set

        // A group has an object key exactly when its index field is non-negative; -1 means none.
        fun hasGroupKey(group: Int): Boolean = GroupLayout.objectKeyIndex(group, groups) >= 0

        fun groupKey(group: Int): Any? {
            val index = GroupLayout.objectKeyIndex(group, groups)
            // Gives null both when there is no key and when the stored key is null. hasGroupKey
            // tells the two cases apart.
            return if (index >= 0) table.objectKeys[index] else null
        }

        fun key(group: Int): Int = GroupLayout.key(group, groups)

        fun parent(group: Int): Int = GroupLayout.parent(group, groups)

        // The offset is relative to the group's first slot, so dataIndex 12 with offset 3 reads
        // slots[15].
        fun slotAt(group: Int, offset: Int): Any? = table.slots[GroupLayout.dataIndex(group, groups) + offset]

        fun close() {
            closed = true
        }
    }
}
