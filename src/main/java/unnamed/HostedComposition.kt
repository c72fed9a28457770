/*
 * Keeps accessibility services and the content capture session up to date after layout passes.
 * onBoundsChanged offers one token to each loop's conflated channel. Each loop's run suspends on
 * its channel, sends one notice, then waits BOUNDS_DELAY_MS. Changes that arrive during that wait
 * collapse into one pending token, so each loop sends at most one notice per 100 ms. The sent
 * counters count only notices that were actually delivered.
 */
package unnamed

import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

/**
 * A composition hosted in a view. Its [owner] runs two loops while it is attached
 * (FocusSearchCoroutine.kt): [Owner.accessibilityLoop] tells accessibility services,
 * [Owner.contentCaptureLoop] the content capture session, that the layout's bounds changed. Changes arriving while a loop is busy are
 * merged into one notice, at most one per [BOUNDS_DELAY_MS].
 */
class HostedComposition(@JvmField val owner: Owner) {
    class Owner(@JvmField val view: View) {
        @JvmField
        val accessibilityLoop = AccessibilityLoop(view)

        @JvmField
        val contentCaptureLoop = ContentCaptureLoop(view)

        /** Called after a layout pass moved or resized something. */
        fun onBoundsChanged() {
            // trySend on a conflated channel never suspends, and a token already waiting absorbs
            // this one.
            accessibilityLoop.changes.trySend(Unit)
            contentCaptureLoop.changes.trySend(Unit)
        }
    }

    class AccessibilityLoop(private val view: View) {
        /**
         * Conflated means that at most one unread change is held.
         */
        internal val changes = Channel<Unit>(Channel.CONFLATED)

        /** Notices sent so far. */
        @Volatile
        var sent = 0
            private set

        /** Sends a content-changed event per batch of changes while accessibility is on; never returns. */
        suspend fun run() {
            for (change in changes) {
                // The manager and its enabled state are looked up for each batch, so switching
                // accessibility on later is picked up without restarting the loop.
                val manager = view.context.getSystemService(AccessibilityManager::class.java)
                if (manager != null && manager.isEnabled) {
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                    sent++
                }
                // The pause follows each notice, e.g. five changes in the 100 ms after a send
                // produce just one more notice.
                delay(BOUNDS_DELAY_MS)
            }
        }
    }

    class ContentCaptureLoop(private val view: View) {
        internal val changes = Channel<Unit>(Channel.CONFLATED)

        /** Notices sent so far. */
        @Volatile
        var sent = 0
            private set

        /** Reports the view's structure again per batch of changes while a session exists; never returns. */
        suspend fun run() {
            for (change in changes) {
                // contentCaptureSession exists only from API 29 (Q), so on older devices each
                // batch is consumed and nothing is sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val session = view.contentCaptureSession
                    if (session != null) {
                        val structure = session.newViewStructure(view)
                        // The view fills the fresh structure before it is reported as appeared.
                        view.onProvideContentCaptureStructure(structure, 0)
                        session.notifyViewAppeared(structure)
                        sent++
                    }
                }
                delay(BOUNDS_DELAY_MS)
            }
        }
    }

    companion object {
        /**
         * Minimum gap between two notices of the same loop, in milliseconds.
         */
        const val BOUNDS_DELAY_MS = 100L
    }
}
