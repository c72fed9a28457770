/*
 * Implements Android's ScrollCaptureCallback for one view. The search step offers the whole view,
 * start records the scroll position, each image request runs as a coroutine that the session's
 * cancellation signal cancels, and end scrolls back. capture depends on startScrollY, so it is
 * only meaningful between start and end.
 */
package unnamed

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.CancellationSignal
import android.view.ScrollCaptureCallback
import android.view.ScrollCaptureSession
import android.view.View
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Long-screenshot support for [view]: each image request scrolls the requested area into the
 * viewport (for a view that scrolls vertically), draws what is visible of it into the session's
 * surface and reports the area captured. Requests run as [ServerActionLambda] case 1 on [scope],
 * which should run on the view's thread.
 * Areas are relative to the scroll position at the start of the capture.
 */
class ScrollCaptureHelper(@JvmField val view: View, @JvmField val scope: CoroutineScope) : ScrollCaptureCallback {
    private var startScrollY = 0

    override fun onScrollCaptureSearch(signal: CancellationSignal, onReady: Consumer<Rect>) {
        // The whole view, in its own coordinates, is offered as the capture area.
        onReady.accept(Rect(0, 0, view.width, view.height))
    }

    override fun onScrollCaptureStart(session: ScrollCaptureSession, signal: CancellationSignal, onReady: Runnable) {
        startScrollY = view.scrollY
        onReady.run()
    }

    override fun onScrollCaptureImageRequest(
        session: ScrollCaptureSession,
        signal: CancellationSignal,
        captureArea: Rect,
        onComplete: Consumer<Rect>,
    ) {
        val request = ServerActionLambda(this, session, captureArea, onComplete, null, 1)
        val job = scope.launch { SuspendIntrinsics.invokeBlock(request, this) }
        // Cancelling the capture signal cancels the launched job.
        signal.setOnCancelListener { job.cancel() }
    }

    override fun onScrollCaptureEnd(onReady: Runnable) {
        // Restores the scroll position recorded when the capture started.
        view.scrollTo(view.scrollX, startScrollY)
        onReady.run()
    }

    /** Captures what of [area] can be shown and returns that part (empty when none). */
    fun capture(session: ScrollCaptureSession, area: IntRectangle): IntRectangle {
        // With start scroll 100, height 500 and area 600..900, the content rows are 700..1000. The
        // bottom is past 100+500, so the view scrolls to 500 and the viewport is 400..900, which
        // captures 600..900.
        val contentTop = startScrollY + area.top
        val contentBottom = startScrollY + area.bottom
        if (contentTop < view.scrollY) {
            view.scrollTo(view.scrollX, contentTop)
        } else if (contentBottom > view.scrollY + view.height) {
            view.scrollTo(view.scrollX, contentBottom - view.height)
        }
        val viewportTop = view.scrollY - startScrollY
        val captured = area.intersect(IntRectangle(0, viewportTop, view.width, viewportTop + view.height))
        // When nothing of the area fits in the viewport, for example because scrolling stopped at
        // the content's end, an empty rectangle is reported.
        if (captured.isEmpty) return IntRectangle(0, 0, 0, 0)
        val surface = session.surface
        val canvas = surface.lockCanvas(null)
        try {
            // CLEAR wipes whatever the surface held from an earlier request before drawing.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // Shifts the canvas by the captured area's content position, so that area's top-left
            // is drawn at the surface origin.
            canvas.translate(-captured.left.toFloat(), -(captured.top + startScrollY).toFloat())
            view.draw(canvas)
        } finally {
            // Runs in finally, so the canvas is posted and unlocked even when drawing throws.
            surface.unlockCanvasAndPost(canvas)
        }
        return captured
    }

    companion object {
        @JvmStatic
        fun captureArea(
            helper: ScrollCaptureHelper,
            session: ScrollCaptureSession,
            area: IntRectangle,
            continuation: kotlin.coroutines.Continuation<Any?>,
        ): Any? = helper.capture(session, area)
    }
}
