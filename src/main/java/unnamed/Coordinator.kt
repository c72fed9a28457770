/*
 * Models a layout chain. A Coordinator wrapper is measured with a block that returns a
 * MeasureResult, and placing it runs that result's placement block to place its children.
 * Positions and sizes are packed into Longs, and localToRoot adds up placed positions along the
 * parent chain. An ObservedRulerBlock provides rulers into a per-wrapper ObserverBuffer, which
 * tracks whether each key was added, changed or unchanged. ObserverCallback reruns a ruler block
 * when state it read changes. DrawHandler draws a wrapper and then its child on a translated
 * canvas.
 */
package unnamed

import android.graphics.Canvas
import java.lang.ref.WeakReference

/** A line a layout reports at a distance from its top; a [VerticalAlignmentLine] from its left. */
open class AlignmentLine(val name: String) {
    override fun toString(): String = "AlignmentLine($name)"
}

class VerticalAlignmentLine(name: String) : AlignmentLine(name)

/** A measured box: its whole-pixel size and where its parent placed it (both packed as ints). */
abstract class Placeable {
    /**
     * Filled with PackedSize.pack in measure, and zero until then.
     */
    @JvmField
    var measuredSize: Long = 0L

    /**
     * Written by placeAt and read by drawing and by localToRoot.
     */
    @JvmField
    var placedPosition: Long = 0L

    /** The position of [alignmentLine], or Int.MIN_VALUE when there is none. */
    abstract fun getAlignmentLine(alignmentLine: AlignmentLine): Int
}

interface MeasureScope {
    fun isLookingAhead(): Boolean

    /**
     * The result of a measurement of [width] by [height]. [rulers] is called with an
     * [ObservedRulerBlock] to provide ruler values, [placementBlock] with the measured wrapper to
     * place its children.
     */
    fun createMeasureResult(
        width: Int,
        height: Int,
        alignmentLines: Map<AlignmentLine, Int>,
        rulers: Function1<*, *>?,
        placementBlock: Function1<*, *>
    ): MeasureResult
}

interface PlacementOwner {
    fun setPlaced(placed: Boolean)
}

interface MeasureResult {
    val width: Int
    val height: Int
    val alignmentLines: Map<AlignmentLine, Int>

    fun rulerBlock(): Function1<*, *>?

    fun placeChildren()
}

class NodeMeasureResult(
    override val width: Int,
    override val height: Int,
    override val alignmentLines: Map<AlignmentLine, Int>,
    private val rulers: Function1<*, *>?,
    private val placementBlock: Function1<*, *>,
    private val wrapper: NodeWrapper
) : MeasureResult {
    override fun rulerBlock(): Function1<*, *>? = rulers

    /**
     * The cast is unchecked, so a block declared for another parameter type fails only when it
     * runs.
     */
    @Suppress("UNCHECKED_CAST")
    override fun placeChildren() {
        (placementBlock as (NodeWrapper) -> Any?).invoke(wrapper)
    }
}

/** Where a laid-out box sits and how big it is. */
interface Coordinates {
    /** Whole-pixel size, packed as two ints. */
    val size: Long

    /** [relative] (a float offset in this box) as an offset from the root's top left. */
    fun localToRoot(relative: Long): Long
}

/**
 * The concrete [NodeWrapper]: one wrapper in the chain of a [LayoutNode], measured by [measure]
 * and placed by [placeAt] from its parent's placement block.
 */
class Coordinator(
    @JvmField val layoutNode: LayoutNode,
    @JvmField var parentCoordinator: Coordinator? = null
) : NodeWrapper(), Coordinates {
    /**
     * Set by the child's init when the child is built with this coordinator as its parent.
     */
    @JvmField
    var child: Coordinator? = null

    /** What this wrapper draws under its child, in its own coordinates. */
    var onDraw: ((Canvas) -> Unit)? = null

    /**
     * Null until measure has run. In that state getMeasureResult throws and placeChildren does
     * nothing.
     */
    private var result: MeasureResult? = null

    init {
        // Links are made during construction, so the parent must be built before the child that
        // names it.
        parentCoordinator?.child = this
        // The first coordinator built for a node becomes that node's outer coordinator; later ones
        // leave it as it is.
        if (layoutNode.outerCoordinator == null) layoutNode.outerCoordinator = this
    }

    /** Measures with [block], keeps its result and brings the ruler layer up to date. */
    fun measure(block: (MeasureScope) -> MeasureResult): MeasureResult {
        // The block receives this wrapper as its MeasureScope.
        val measured = block(this)
        result = measured
        // Only the width and height are packed here; the alignment lines stay in result.
        measuredSize = PackedSize.pack(measured.width, measured.height)
        updateLayerBlock(measured)
        return measured
    }

    /** Places this wrapper at [position] (whole pixels, packed), then its children. */
    fun placeAt(position: Long) {
        // moved is computed before placedPosition is overwritten. A first placement counts as not
        // moved, and so does placing again at the same position. For example, after a placement at
        // (0,0), placeAt((10,0)) goes to onReplace, and a second placeAt((10,0)) only places the
        // children.
        val moved = isPlaced && position != placedPosition
        placedPosition = position
        setPlaced(true)
        // Both branches place the children. A move also invalidates the layout owner first.
        if (moved) onReplace() else placeChildren()
    }

    fun placeChildren() {
        result?.placeChildren()
    }

    /** Placed again somewhere else: lines that depend on the position change, children follow. */
    override fun onReplace() {
        invalidateLayoutOwner(this)
        placeChildren()
    }

    /**
     * Int.MIN_VALUE covers both a missing line and a wrapper that has not been measured, matching
     * Placeable's contract.
     */
    override fun calculateAlignmentLine(alignmentLine: AlignmentLine): Int =
        result?.alignmentLines?.get(alignmentLine) ?: Int.MIN_VALUE

    override fun getChild(): NodeWrapper? = child

    override fun getLastMeasurement(): Coordinates = this

    /**
     * True while the node's layout delegate has a lookahead pass delegate.
     */
    override fun hasLookahead(): Boolean = layoutNode.layoutDelegate.lookaheadPassDelegate != null

    override fun getLayoutNode(): LayoutNode = layoutNode

    override fun getMeasureResult(): MeasureResult =
        result ?: throw IllegalStateException("Coordinator has not been measured")

    override fun getParent(): NodeWrapper? = parentCoordinator

    override fun getPosition(): Long = placedPosition

    override val size: Long get() = measuredSize

    override fun localToRoot(relative: Long): Long {
        // relative is a float offset unpacked with Velocity2D, and each placed position adds its
        // integer x and y. For example, (1.5, 2) in a wrapper at (10, 0) under a root at (5, 5)
        // gives (16.5, 7).
        var x = Velocity2D.getX(relative)
        var y = Velocity2D.getY(relative)
        var wrapper: Coordinator? = this
        while (wrapper != null) {
            x += PackedOffset.x(wrapper.placedPosition)
            y += PackedOffset.y(wrapper.placedPosition)
            wrapper = wrapper.parentCoordinator
        }
        return Velocity2D.pack(x, y)
    }
}

/** The position and size a wrapper's rulers were last provided at. */
class LookaheadDelegate(@JvmField val wrapper: NodeWrapper) {
    var hasLayout = false
        private set

    var position: Long = 0L
        private set

    var size: Long = 0L
        private set

    /**
     * Called after each ruler block run. hasLayout stays true from the first record on.
     */
    fun record(position: Long, size: Long) {
        this.position = position
        this.size = size
        hasLayout = true
    }
}

/** The measure result whose ruler block a wrapper runs under read observation. */
class LayerHolder(@JvmField var measureResult: MeasureResult, @JvmField val wrapper: NodeWrapper)

/** A ruler: a value that a wrapper provides and layout nodes below it read. */
open class TrackedKey(val name: String) {
    override fun toString(): String = "TrackedKey($name)"
}

/**
 * The rulers a wrapper provides: [keys] in the order first provided, the state of each and their
 * values. States: 3 added in this pass, 1 changed, 0 unchanged, 2 not provided (yet) in this pass.
 */
class ObserverBuffer {
    /**
     * Grows by doubling together with states, so keys[i] and states[i] always describe the same
     * entry.
     */
    @JvmField
    var keys: Array<TrackedKey?> = arrayOfNulls(4)

    @JvmField
    var states: ByteArray = ByteArray(4)

    /**
     * The count of used entries. Nothing here ever decreases it.
     */
    @JvmField
    var size: Int = 0

    @JvmField
    val invalidatedReaders = ObserverSet()

    @JvmField
    val addedKeys = ObserverSet()

    private val values = HashMap<TrackedKey, Float>()

    fun provide(key: TrackedKey, value: Float) {
        // A linear search. A key that is already present only updates its state and value.
        for (i in 0 until size) {
            if (keys[i] == key) {
                val same = values[key] == value
                when (states[i].toInt()) {
                    // A key marked 2, not yet provided in this pass, becomes 0 when the value is
                    // the same and 1 when it differs. An unchanged key (0) becomes 1 on a new
                    // value. Keys marked 3 or 1 keep their state.
                    2 -> states[i] = if (same) 0 else 1
                    0 -> if (!same) states[i] = 1
                }
                values[key] = value
                return
            }
        }
        // When full, both arrays double together; the fifth key grows the capacity from 4 to 8.
        if (size == keys.size) {
            keys = keys.copyOf(size * 2)
            states = states.copyOf(size * 2)
        }
        keys[size] = key
        // A new key starts as added (3).
        states[size] = 3
        size++
        values[key] = value
    }

    /** The value last provided for [key], or NaN when the wrapper no longer provides it. */
    fun valueOf(key: TrackedKey): Float {
        // Gives NaN for a key that was never provided, and also for a listed key with no stored
        // value.
        for (i in 0 until size) if (keys[i] == key) return values[key] ?: Float.NaN
        return Float.NaN
    }
}

/**
 * Runs the ruler block of [layer] for [wrapper] and is the scope that block provides values to.
 * An unspecified [position] (with its zero size) is taken from the wrapper's coordinates.
 */
class ObservedRulerBlock(
    @JvmField val wrapper: NodeWrapper,
    position: Long,
    size: Long,
    @JvmField val layer: LayerHolder
) : () -> Unit {
    /**
     * Replaced by the wrapper's rounded root position on the first invoke when it is UNSPECIFIED.
     */
    var position: Long = position
        private set

    var size: Long = size
        private set

    fun provide(key: TrackedKey, value: Float) {
        var buffer = wrapper.observerBuffer
        // The buffer is created on the first provide and then kept on the wrapper.
        if (buffer == null) {
            buffer = ObserverBuffer()
            wrapper.observerBuffer = buffer
        }
        buffer.provide(key, value)
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        // Resolved on the first run only. Later runs reuse the stored position and size.
        if (position == PackedOffset.UNSPECIFIED) {
            val coordinates = wrapper.getLastMeasurement()
            // 0L packs (0f, 0f), the box's own top left, so this is the box's origin in root
            // coordinates, rounded to whole pixels.
            position = OffsetMath.round(coordinates.localToRoot(0L))
            size = coordinates.size
        }
        (layer.measureResult.rulerBlock() as ((ObservedRulerBlock) -> Any?)?)?.invoke(this)
        // The position and size are recorded even when no ruler block ran.
        wrapper.getLayoutDelegate().record(position, size)
    }
}

enum class ObserverCallback {
    /** A state read by a ruler block changed: the block runs again for its wrapper. */
    ON_READ_CHANGED;

    fun onChanged(scope: Any) {
        // Scopes that are not LayerHolders are ignored.
        val layer = scope as? LayerHolder ?: return
        val wrapper = layer.wrapper
        // Reruns only if this layer is still the wrapper's current one, compared by identity, and
        // the node is attached. A layer left over from an earlier measurement is dropped.
        if (wrapper.layer === layer && wrapper.getLayoutNode().isAttached) {
            // UNSPECIFIED makes the rerun take its position and size from the wrapper's
            // coordinates again.
            wrapper.performObservedLayout(layer, PackedOffset.UNSPECIFIED, 0L)
        }
    }
}

/**
 * A weak reference that equals another one to the same referent, so that a set holds each
 * referent once. A cleared reference equals only itself.
 */
class WeakRef(referent: Any) : WeakReference<Any>(referent) {
    /**
     * The hash is fixed at creation from the referent's identity. It therefore stays stable after
     * the referent is collected and matches other WeakRefs to the same object.
     */
    private val hash = System.identityHashCode(referent)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A cleared reference is equal only to itself, which the identity check above already
        // handled.
        val target = get() ?: return false
        return other is WeakRef && other.get() === target
    }

    override fun hashCode(): Int = hash
}

/** Draws a wrapper (kind 0): its own content, then its child, moved to where it was placed. */
class DrawHandler(@JvmField val kind: Int, @JvmField val owner: Any) : (Canvas) -> Unit {
    override fun invoke(canvas: Canvas) {
        val wrapper = owner as NodeWrapper
        // A root has no parent to place it, so it is always drawn.
        if (!wrapper.isPlaced && wrapper.getParent() != null) return
        // save and restoreToCount undo the translation afterwards, so siblings are not drawn
        // shifted.
        val saved = canvas.save()
        val position = wrapper.getPosition()
        canvas.translate(PackedOffset.x(position).toFloat(), PackedOffset.y(position).toFloat())
        (wrapper as? Coordinator)?.onDraw?.invoke(canvas)
        // The child's handler adds its own position on top of this translation, so offsets add up
        // down the chain.
        wrapper.getChild()?.drawHandler?.invoke(canvas)
        canvas.restoreToCount(saved)
    }
}

object ArrayUtils {
    @JvmStatic
    fun contains(element: Any?, array: Array<out Any?>): Boolean = array.contains(element)
}

object Checks {
    @JvmStatic
    fun throwIllegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
}
