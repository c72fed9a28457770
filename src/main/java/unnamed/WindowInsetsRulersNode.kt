package unnamed

import android.graphics.Rect
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

public class WindowInsetsRulersNode(
    public val owner: KeyEventHandler
) : Message2(), wn, fg2, o61,
    p71, kx2 {
    public override val traceName: String
        get() {
            return "androidx.compose.ui.layout.WindowInsetsRulers"
        }

    public val rulerBlock: a7 = a7(1, this)

    public override fun measure(scope: mh1, measurable: fh1, constraints: Long): lh1 {
        // The child is measured with the same constraints, and its size is reported unchanged.
        val placeable: ox1 = measurable.B(constraints)
        val width: Int = placeable.d
        val height: Int = placeable.e
        val placement = z6(placeable, 0)
        return scope.X(width, height, emptyMap<Any, Int>(), rulerBlock, placement)
    }

    public override fun onDetach(scope: pg2) {
    }

    public override suspend fun requestBringIntoView(node: Node, f: ActionRunner) {
        val rootOffset: Long = node.V0(0L)
        val bounds: Result2? = f.invoke() as Result2?
        var translated: Result2? = null
        // When f returns null, no rectangle is requested.
        if (bounds != null) {
            translated = bounds.e(rootOffset)
        }

        if (translated != null) {
            // toInt truncates toward zero, so fractional edges shrink toward the origin.
            val rect: Rect = Rect(
                translated.a.toInt(),
                translated.b.toInt(),
                translated.c.toInt(),
                translated.d.toInt()
            )
            // false means not immediate, so the view may scroll with animation.
            owner.requestRectangleOnScreen(rect, false)
        }
    }


    public override fun onPreKeyEvent(keyEvent: KeyEvent): Boolean {
        val key: Long = w60.g(keyEvent.keyCode)
        var direction: ko0?
        if (m61.a(key, m61.b)) {
            direction = ko0(2)
        } else if (m61.a(key, m61.c)) {
            direction = ko0(1)
        } else if (m61.a(key, m61.i)) {
            var tabDirection: Int
            // Shift+Tab gives code 2 and plain Tab gives code 1.
            if (keyEvent.isShiftPressed) {
                tabDirection = 2
            } else {
                tabDirection = 1
            }

            direction = ko0(tabDirection)
        } else if (m61.a(key, m61.g)) {
            direction = ko0(4)
        } else if (m61.a(key, m61.f)) {
            direction = ko0(3)
        } else if (!m61.a(key, m61.d) && !m61.a(key, m61.m)) {
            if (!m61.a(key, m61.e) && !m61.a(key, m61.n)) {
                if (!m61.a(key, m61.h) && !m61.a(key, m61.k) && !m61.a(key, m61.o)) {
                    if (!m61.a(key, m61.a) && !m61.a(key, m61.l)) {
                        direction = null
                    } else {
                        direction = ko0(8)
                    }
                } else {
                    direction = ko0(7)
                }
            } else {
                direction = ko0(6)
            }
        } else {
            direction = ko0(5)
        }

        if (direction != null) {
            val focusDirection: Int = direction.a
            // Only events for which DispatcherProvider.n returns 2 move focus.
            if (DispatcherProvider.n(keyEvent) == 2) {
                val host: KeyEventHandler = this.owner
                val focusOwner: uo0 = host.focusOwner as uo0
                val focusRect: Result2? = host.embeddedViewFocusRect
                val receiver: a7 = a7(0, direction)
                val handled: Boolean? = focusOwner.e(focusDirection, focusRect, receiver)
                // A null result from e counts as handled.
                if (handled ?: true) {
                    return true
                }
                if (focusDirection == 1 || focusDirection == 2) {
                    var androidDirection: Int? = null
                    if (focusDirection == 5) {
                        androidDirection = 33
                    } else if (focusDirection == 6) {
                        androidDirection = 130
                    } else if (focusDirection == 3) {
                        androidDirection = 17
                    } else if (focusDirection == 4) {
                        androidDirection = 66
                    } else if (focusDirection == 1) {
                        androidDirection = 2
                    } else if (focusDirection == 2) {
                        androidDirection = 1
                    }

                    // Code 1 maps to View.FOCUS_FORWARD (2) and code 2 to FOCUS_BACKWARD (1). Any
                    // other code falls back to forward.
                    val searchDirection: Int = androidDirection ?: 2

                    val next: View? = FocusFinder.getInstance()
                        .findNextFocus(host.rootView as ViewGroup, host.view, searchDirection)
                    // When the view search finds nothing, or finds the host itself, the result of
                    // g decides.
                    if (next == null || next == host) {
                        return (host.focusOwner as uo0).g(focusDirection)
                    }
                }
            }
        }
        // Unmapped keys and other event types return false, so the event keeps propagating.
        return false
    }

}
