/*
 * A layout modifier node that passes its single child through unchanged, forwards bring-into-view
 * requests to the owner as an on-screen rectangle, and turns navigation keys into focus moves.
 * measure keeps the child's size and attaches rulerBlock. requestBringIntoView shifts the
 * requested bounds into root coordinates. onPreKeyEvent asks the owner's focusOwner to search
 * first, and only for forward and backward moves falls back to the platform FocusFinder and then
 * to wrapFocus.
 */
package unnamed

import android.graphics.Rect
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

public class WindowInsetsRulersNode(
    public val owner: KeyEventHandler
) : ModifierNode(), TraceAwareNode, LayoutModifierNode, DetachAwareNode,
    BringIntoViewModifierNode, KeyInputModifierNode {
    public override val traceName: String
        get() {
            return "androidx.compose.ui.layout.WindowInsetsRulers"
        }

    /**
     * Built once per node and passed to every layout call that measure makes.
     */
    public val rulerBlock: RulersNodeBlock = RulersNodeBlock(1, this)

    public override fun measure(scope: NodeMeasureScope, measurable: Measurable, constraints: Long): MeasureResult {
        val placeable: MeasuredChild = measurable.measure(constraints)
        // The child is measured with the incoming constraints unchanged, and the layout takes the
        // child's exact width and height.
        return scope.layout(placeable.width, placeable.height, emptyMap<Any, Int>(), rulerBlock, PlacementBlock(placeable, 0))
    }

    public override fun onDetach(scope: NodeHost) {
    }

    public override suspend fun requestBringIntoView(node: Node, boundsProvider: ActionRunner) {
        // The node's origin mapped to root coordinates; the local bounds are shifted by it, so the
        // rectangle sent to the owner is in root space.
        val rootOffset: Long = node.localToRoot(0L)
        val bounds: Bounds? = boundsProvider.invoke() as Bounds?
        var translated: Bounds? = null
        // When boundsProvider returns null, no rectangle is requested.
        if (bounds != null) {
            translated = bounds.translate(rootOffset)
        }

        if (translated != null) {
            // toInt truncates each float edge toward zero, so 10.7 becomes 10.
            val rect: Rect = Rect(
                translated.left.toInt(),
                translated.top.toInt(),
                translated.right.toInt(),
                translated.bottom.toInt()
            )
            owner.requestRectangleOnScreen(rect, false)
        }
    }


    /**
     * Maps the key to a direction code: NavigateNext 1, NavigatePrevious 2, left 3, right 4, up or
     * PageUp 5, down or PageDown 6, center, Enter or NumPadEnter 7, Back or Escape 8, and Tab 1 or
     * 2. Returns true when the event is consumed; keys outside this list return false.
     */
    public override fun onPreKeyEvent(keyEvent: KeyEvent): Boolean {
        val key: Long = KeyCodes.toKey(keyEvent.keyCode)
        var direction: FocusDirection?
        if (Keys.equal(key, Keys.NavigatePrevious)) {
            direction = FocusDirection(2)
        } else if (Keys.equal(key, Keys.NavigateNext)) {
            direction = FocusDirection(1)
        } else if (Keys.equal(key, Keys.Tab)) {
            var tabDirection: Int
            // Shift+Tab gives 2, the same code as NavigatePrevious, and plain Tab gives 1, the
            // same as NavigateNext.
            if (keyEvent.isShiftPressed) {
                tabDirection = 2
            } else {
                tabDirection = 1
            }

            direction = FocusDirection(tabDirection)
        } else if (Keys.equal(key, Keys.DirectionRight)) {
            direction = FocusDirection(4)
        } else if (Keys.equal(key, Keys.DirectionLeft)) {
            direction = FocusDirection(3)
        } else if (!Keys.equal(key, Keys.DirectionUp) && !Keys.equal(key, Keys.PageUp)) {
            if (!Keys.equal(key, Keys.DirectionDown) && !Keys.equal(key, Keys.PageDown)) {
                if (!Keys.equal(key, Keys.DirectionCenter) && !Keys.equal(key, Keys.Enter) && !Keys.equal(key, Keys.NumPadEnter)) {
                    if (!Keys.equal(key, Keys.Back) && !Keys.equal(key, Keys.Escape)) {
                        direction = null
                    } else {
                        direction = FocusDirection(8)
                    }
                } else {
                    direction = FocusDirection(7)
                }
            } else {
                direction = FocusDirection(6)
            }
        } else {
            direction = FocusDirection(5)
        }

        if (direction != null) {
            val focusDirection: Int = direction.value
            // Only events for which DispatcherProvider.keyEventType returns 2 move focus.
            if (DispatcherProvider.keyEventType(keyEvent) == 2) {
                val host: KeyEventHandler = this.owner
                // The search gets the host's embedded-view focus rect and a RulersNodeBlock that
                // holds the direction.
                val handled: Boolean? =
                    host.focusOwner.focusSearch(focusDirection, host.embeddedViewFocusRect, RulersNodeBlock(0, direction))
                // A null result from focusSearch counts as handled.
                if (handled ?: true) {
                    return true
                }
                // Only codes 1 and 2 fall back to the platform view search; for any other code an
                // unhandled search ends in false.
                if (focusDirection == 1 || focusDirection == 2) {
                    var androidDirection: Int? = null
                    if (focusDirection == 5) {
                        androidDirection = View.FOCUS_UP
                    } else if (focusDirection == 6) {
                        androidDirection = View.FOCUS_DOWN
                    } else if (focusDirection == 3) {
                        androidDirection = View.FOCUS_LEFT
                    } else if (focusDirection == 4) {
                        androidDirection = View.FOCUS_RIGHT
                    } else if (focusDirection == 1) {
                        androidDirection = View.FOCUS_FORWARD
                    } else if (focusDirection == 2) {
                        androidDirection = View.FOCUS_BACKWARD
                    }

                    val searchDirection: Int = androidDirection ?: View.FOCUS_FORWARD

                    // FocusFinder searches the whole root view group, starting from host.view;
                    // code 2, for example, searches with FOCUS_BACKWARD.
                    val next: View? = FocusFinder.getInstance()
                        .findNextFocus(host.rootView as ViewGroup, host.view, searchDirection)
                    // When the view search finds nothing, or finds the host itself, the result of
                    // wrapFocus decides.
                    if (next == null || next == host) {
                        return host.focusOwner.wrapFocus(focusDirection)
                    }
                }
            }
        }
        // Also reached when FocusFinder found a view other than the host; this method does not
        // move focus to that view.
        return false
    }

}
