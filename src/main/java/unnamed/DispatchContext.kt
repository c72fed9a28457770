/*
 * Runs list rows over a ViewGroup, keeping per-item state between passes. Each item owns a list of
 * slots read strictly in order through a cursor. Slots are matched by position, not by key, so
 * item content must call changed, rememberedValue and the group calls in the same order every
 * pass. render sets the position, the slot list and the cursor before invoking each item. viewFor
 * ties an item's index to the child view at that index, and ServerRows.row fills such a child as a
 * selectable row. SelectRowAction binds one row to a selection callback.
 */
package unnamed

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvira.vpn.R

object SlotMarkers {
    /** What a slot holds before anything was remembered in it. */
    @JvmField
    val EMPTY: Any = object {
        // An anonymous object equals only itself, so it never equals a value passed to changed,
        // and the first pass always reports a change.
        override fun toString(): String = "Empty"
    }
}

/** The receiver of list item content. */
class ListItemScope

/** The content of one list item: called with the item's index, the context and its change flags. */
interface ItemComposable {
    operator fun invoke(receiver: ListItemScope, i: Int, ds: DispatchContext, compilerFlags: Int): Any?
}

/** Selects [row] through [onSelect]. */
class SelectRowAction(
    private val onSelect: (ServerRowModel) -> Unit,
    private val row: ServerRowModel,
) : () -> Unit {
    override fun invoke() = onSelect(row)
}

/**
 * Runs list item content over the child views of [container], one child per item. Each item keeps
 * its slots between passes: [changed] tells whether a value differs from the one the slot held
 * last time, [rememberedValue] and [updateRememberedValue] keep a value, and an item whose inputs
 * did not change is skipped and keeps its view as it was.
 */
class DispatchContext(@JvmField val container: ViewGroup) {
    private val itemSlots = ArrayList<ArrayList<Any?>>()
    private var slots = ArrayList<Any?>()
    private var cursor = 0
    /**
     * Compared by identity in render, so a new but equal content object still counts as new.
     */
    private var lastContent: ItemComposable? = null

    /** The index of the item being run. */
    var position: Int = 0
        private set

    /** Runs [content] for items 0 until [count] and drops the views of items past them. */
    fun render(content: ItemComposable, scope: ListItemScope, count: Int) {
        // The same content again: only items whose own inputs changed run (flag 128: the rest
        // of the inputs are unchanged).
        val flags = if (content === lastContent) 128 else 0
        lastContent = content
        for (index in 0 until count) {
            // A new item starts with no slots, so every read in it yields EMPTY.
            while (itemSlots.size <= index) itemSlots.add(ArrayList())
            position = index
            slots = itemSlots[index]
            // Each item's reads restart at its first slot.
            cursor = 0
            content(scope, index, this, flags)
        }
        // When the count shrinks, trailing items lose their slots and views. For example, going
        // from 5 items to 3 drops slot lists 3 and 4 and removes child views 3 and 4, so a later
        // item 3 starts fresh.
        while (itemSlots.size > count) itemSlots.removeAt(itemSlots.size - 1)
        if (container.childCount > count) container.removeViews(count, container.childCount - count)
    }

    private fun nextSlot(): Any? {
        // Reading past the end returns EMPTY without growing the list; only a write extends it.
        val value = if (cursor < slots.size) slots[cursor] else SlotMarkers.EMPTY
        cursor++
        return value
    }

    private fun setPreviousSlot(value: Any?) {
        val index = cursor - 1
        // Pads with EMPTY so the write lands at the slot just read. For example, with size 1 and
        // cursor 3, two EMPTY entries are added and index 2 is set.
        while (slots.size <= index) slots.add(SlotMarkers.EMPTY)
        slots[index] = value
    }

    /** Whether [value] differs (by equals) from the last pass's; the slot then holds it. */
    fun changed(value: Any?): Boolean {
        val previous = nextSlot()
        // Compares with equals, so changedInt's boxed Int matches any equal Int from the last
        // pass.
        if (previous != value) {
            setPreviousSlot(value)
            return true
        }
        return false
    }

    fun changedInt(value: Int): Boolean = changed(value)

    /** Whether [value] is another instance than the last pass's. */
    fun changedInstance(value: Any?): Boolean {
        val previous = nextSlot()
        // Compares by identity, so two equal lists that are different instances still count as
        // changed.
        if (previous !== value) {
            setPreviousSlot(value)
            return true
        }
        return false
    }

    /**
     * Whether the item's body runs: when its inputs [changed], when [force] is set, or when it has
     * no view yet.
     */
    fun shouldExecute(force: Int, changed: Boolean): Boolean =
        changed || force != 0 || container.getChildAt(position) == null

    /** Starts a group keyed [key]; another key than last time drops the group's old slots. */
    fun startReplaceGroup(key: Int) {
        val previous = nextSlot()
        if (previous != key) {
            // Cuts from the slot just read onward and appends the new key in its place, so the
            // cursor again points just past the key. For example, slots [7, a, b] with key 9
            // become [9], with the cursor at 1.
            while (slots.size > cursor - 1) slots.removeAt(slots.size - 1)
            slots.add(key)
        }
    }

    /** Ends the item's group: slots a longer earlier pass left past it go unless [keepSlots]. */
    fun endReplaceGroup(keepSlots: Boolean) {
        if (!keepSlots) while (slots.size > cursor) slots.removeAt(slots.size - 1)
    }

    fun rememberedValue(): Any? = nextSlot()

    /**
     * Writes over the slot the preceding rememberedValue read, so it must come right after that
     * read.
     */
    fun updateRememberedValue(value: Any?) = setPreviousSlot(value)

    /** Leaves the item as the last pass made it. */
    fun skipToGroupEnd() {
        // Moving the cursor to the end keeps every slot, so a following endReplaceGroup(false)
        // removes nothing.
        cursor = slots.size
    }

    /** The view of the current item, made by [create] when there is none yet. */
    fun viewFor(create: () -> View): View {
        // Views are matched to items by index alone. render's removal of trailing children is what
        // keeps child count and item count aligned.
        container.getChildAt(position)?.let { return it }
        val view = create()
        container.addView(view, position)
        return view
    }
}

object ServerRows {
    /** Shows [row] as the current item's view, marked when [selected]; a tap runs [onClick]. */
    @JvmStatic
    fun row(row: ServerRowModel, selected: Boolean, onClick: () -> Unit, ds: DispatchContext, flags: Int) {
        // Every child at a row's position must be a TextView, or this cast throws.
        val view = ds.viewFor { TextView(ds.container.context) } as TextView
        view.text = row.title
        if (row.iconRes != 0) view.setCompoundDrawablesRelativeWithIntrinsicBounds(row.iconRes, 0, 0, 0)
        view.isSelected = selected
        view.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        view.setBackgroundResource(if (selected) R.drawable.row_selected else R.drawable.row_normal)
        view.setTextColor(if (selected) Color.WHITE else Color.BLACK)
        view.textSize = 18f
        view.compoundDrawablePadding = 24
        view.setPadding(32, 32, 32, 32)
        // The listener is replaced on each run, so a tap always calls the latest onClick.
        view.setOnClickListener { onClick() }
    }
}
