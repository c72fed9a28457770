/*
 * Models the semantics tree read when autofill structure is built. LayoutTreeNode links parents
 * and children, and a child has one parent at a time. SemanticsConfig holds a node's properties
 * and actions keyed by SemanticsKey. mergeChild folds a child's values in with each key's merge
 * rule: list keys join and the others keep the parent's value. AutofillState keeps one callback
 * per semantics id, and the host view passes it to its autofill populator.
 */
package unnamed

import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillValue

/**
 * A node of the layout tree with its semantics: its [semanticsId], its own semantics
 * configuration, its children and the layout [node] that draws it.
 */
open class LayoutTreeNode(
    @JvmField val semanticsId: Int,
    private val config: SemanticsConfig? = null,
    override val node: Node = Node(semanticsId)
) : NodeInfo {
    /**
     * Changed only by add on the new parent.
     */
    private var parent: LayoutTreeNode? = null

    private val childList = NodeChildren(ArrayList())

    /** Adds [child] as the last child, taking it from any other parent. */
    fun add(child: LayoutTreeNode) {
        // The child leaves its old parent first, so it sits in only one list. With children [A,
        // B], add(A) gives [B, A].
        child.parent?.childList?.vector?.remove(child)
        child.parent = this
        childList.vector.add(child)
    }

    /**
     * A live view of the list, not a copy: later adds show up in it.
     */
    fun children(): List<LayoutTreeNode> = childList

    fun parentInfo(): NodeInfo? = parent

    fun semanticsConfig(): SemanticsConfig? = config

    /** The node chain of this layout node; its outermost coordinator is the [node]. */
    val nodes: LayoutTreeNode get() = this

    /**
     * The outer coordinator is the node itself.
     */
    val outerCoordinator: Node get() = node
}

/** The children of a layout node, kept in [vector]. */
class NodeChildren(@JvmField val vector: ArrayList<LayoutTreeNode>) : AbstractList<LayoutTreeNode>() {
    override val size: Int get() = vector.size

    override fun get(index: Int): LayoutTreeNode = vector[index]
}

/** The nodes still to visit in a depth-first walk. */
class NodeStack(initialCapacity: Int) : ArrayList<LayoutTreeNode>(initialCapacity)

/** A semantics property or action; [mergesLists] properties concatenate when merged. */
class SemanticsKey(val name: String, private val mergesLists: Boolean = false) {
    /** The value a merging parent keeps: its own, else the child's; lists are joined. */
    fun merge(parentValue: Any?, childValue: Any?): Any? {
        // Two lists join, parent first: ["a"] and ["b"] give ["a", "b"]. For a key that does not
        // merge lists, a non-null parent value always wins.
        if (mergesLists && parentValue is List<*> && childValue is List<*>) return parentValue + childValue
        // A parent value stored as null counts as absent, so the child's value is taken.
        return parentValue ?: childValue
    }

    override fun toString(): String = "SemanticsKey($name)"
}

/**
 * The semantics of one node: its properties and actions ([props]), whether it merges the
 * semantics of its descendants, and whether it clears theirs.
 */
class SemanticsConfig(
    @JvmField val props: LinkedHashMap<SemanticsKey, Any?> = LinkedHashMap(),
    @JvmField var isMergingDescendants: Boolean = false,
    @JvmField var isClearing: Boolean = false
) {
    operator fun set(key: SemanticsKey, value: Any?) {
        props[key] = value
    }

    /**
     * Gives null both for a missing key and for a stored null.
     */
    operator fun get(key: SemanticsKey): Any? = props[key]

    /**
     * The map is new, so set on the copy leaves this config alone; the values themselves are
     * shared.
     */
    fun copy(): SemanticsConfig = SemanticsConfig(LinkedHashMap(props), isMergingDescendants, isClearing)

    /** Merges [child]'s properties into these, key by key. */
    fun mergeChild(child: SemanticsConfig) {
        // Keys only in this config are left as they are, and the child's new keys are appended in
        // its order. The merging and clearing flags are not merged.
        for ((key, value) in child.props) props[key] = key.merge(props[key], value)
    }
}

/**
 * Only ContentDescription and Text join as lists when merged.
 */
object NodeProperties {
    @JvmField val ContentDataType = SemanticsKey("ContentDataType")
    @JvmField val ContentDescription = SemanticsKey("ContentDescription", true)
    @JvmField val ContentType = SemanticsKey("ContentType")
    @JvmField val FillableData = SemanticsKey("FillableData")
    @JvmField val EditableText = SemanticsKey("EditableText")
    @JvmField val Focused = SemanticsKey("Focused")
    @JvmField val MaxTextLength = SemanticsKey("MaxTextLength")
    @JvmField val Password = SemanticsKey("Password")
    @JvmField val IsSensitiveData = SemanticsKey("IsSensitiveData")
    @JvmField val Role = SemanticsKey("Role")
    @JvmField val Selected = SemanticsKey("Selected")
    @JvmField val ToggleableState = SemanticsKey("ToggleableState")
    @JvmField val Disabled = SemanticsKey("Disabled")
    @JvmField val Text = SemanticsKey("Text", true)
}

/**
 * None of the actions merge lists, so a parent's action is kept over its child's.
 */
object NodeActions {
    @JvmField val OnClick = SemanticsKey("OnClick")
    @JvmField val OnLongClick = SemanticsKey("OnLongClick")
    @JvmField val RequestFocus = SemanticsKey("RequestFocus")
    @JvmField val SetText = SemanticsKey("SetText")
}

/** The autofill type ([View.AUTOFILL_TYPE_TEXT] and the like) of a node's data. */
data class ContentDataKind(@JvmField val type: Int)

/** Text with its styling; autofill reads the plain [text]. */
data class StyledText(@JvmField val text: String)

/** A value autofill can fill in. */
class FillValue(@JvmField val value: AutofillValue)

/** A node's role; [value] 4 is a tab, whose selection is not a checked state. */
data class NodeRole(@JvmField val value: Int)

enum class ToggleState { On, Off, Indeterminate }

/** What a node's content is, as the autofill hints that say so. */
class ContentKind(@JvmField val hints: Set<String>) {
    /**
     * Two kinds are equal when their hint sets are, whatever the instances.
     */
    override fun equals(other: Any?): Boolean = other is ContentKind && other.hints == hints

    override fun hashCode(): Int = hints.hashCode()

    companion object {
        @JvmField
        val Password = ContentKind(setOf(View.AUTOFILL_HINT_PASSWORD))
    }
}

/**
 * An empty hint set gives null rather than an empty array.
 */
object ContentHints {
    /** The autofill hints of [kind]; null when it has none. */
    @JvmStatic
    fun of(kind: ContentKind): Array<String>? = if (kind.hints.isEmpty()) null else kind.hints.toTypedArray()
}

/** The structure a node's autofill callbacks add to. */
class StructureCallback(@JvmField val structure: ViewStructure)

/** Autofill callbacks registered by semantics id; each runs while its node's structure is filled. */
class AutofillState {
    @JvmField
    val callbacks = Callbacks()

    class Callbacks {
        // One callback per id; registering again replaces it.
        private val byId = HashMap<Int, (StructureCallback) -> Unit>()

        fun register(semanticsId: Int, callback: (StructureCallback) -> Unit) {
            byId[semanticsId] = callback
        }

        fun unregister(semanticsId: Int) {
            byId.remove(semanticsId)
        }

        // An id with no callback does nothing.
        fun dispatch(semanticsId: Int, target: StructureCallback) {
            byId[semanticsId]?.invoke(target)
        }
    }
}
