/*
 * Renders one list row for index i. It takes the item, marks it selected when its node id equals
 * the selected node's id, and passes it to ServerRows.row with a click action. The action is
 * cached in the composition slot and rebuilt only when onSelect or the item instance changes.
 */
package unnamed

import java.util.ArrayList

import kotlin.Unit

class ItemListContent(val items: ArrayList<ServerRowModel>, val selectedNode: Node, val onSelect: (ServerRowModel) -> Unit) :
    ItemComposable {
    override operator fun invoke(receiver: ListItemScope, i: Int, ds: DispatchContext, compilerFlags: Int): Any? {
        var dirtyFlags = compilerFlags
        // Bits 1–2 are filled only when the caller left them unset: 4 if the receiver changed,
        // otherwise 2. Bits 4–5 do the same for the index with 32 and 16.
        if (dirtyFlags and 0b110 == 0) dirtyFlags = dirtyFlags or if (ds.changed(receiver)) 4 else 2
        if (dirtyFlags and 0b110000 == 0) dirtyFlags = dirtyFlags or if (ds.changedInt(i)) 32 else 16
        
        // The body may be skipped only when the masked flags equal 0b10010010, meaning both
        // parameters were reported unchanged. Bit 0 is passed on separately.
        if (ds.shouldExecute(dirtyFlags and 1, dirtyFlags and 0b10010011 != 0b10010010)) {
            val rowItem = items[i]
            ds.startReplaceGroup(923211900)
            // Selection compares ids, not instances, so a fresh copy of the selected node still
            // highlights its row.
            val isSelected = rowItem.node.id == selectedNode.id
            val hasStateChanged = ds.changed(onSelect) or ds.changedInstance(rowItem)
            val capturedAction = ds.rememberedValue()
            // SlotMarkers.EMPTY marks a slot that was never written, so the first run always
            // stores a new action.
            val finalAction = if (hasStateChanged || capturedAction === SlotMarkers.EMPTY) {
                val newAction = SelectRowAction(onSelect, rowItem)
                ds.updateRememberedValue(newAction)
                newAction
            } else capturedAction
            
            ServerRows.row(rowItem, isSelected, finalAction as () -> Unit, ds, 0)
            ds.endReplaceGroup(false)
        } else {
            ds.skipToGroupEnd()
        }
        return Unit
    }
}
