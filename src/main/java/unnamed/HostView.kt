/*
 * Hosts content in a FrameLayout and disposes of it at the right moment. disposeOnDetach registers
 * two routes: an attach-state listener that disposes on detach, and a release entry in the view's
 * PoolingContainer registry. Both routes call disposeContent, which clears the children and counts
 * the disposal. Detach is ignored while any ancestor is marked as a pooling container, so reused
 * list items keep their content until the pool calls Registry.release. The registries live in a
 * WeakHashMap keyed by view.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import java.util.WeakHashMap

/**
 * A view that hosts content and disposes of it when it leaves its window, or, inside a pooling
 * container (a list that keeps views for reuse), when the pool releases it.
 */
open class HostView(context: Context) : FrameLayout(context) {
    /** How many times the content was disposed of. */
    var disposeCount: Int = 0
        private set

    /**
     * Open so subclasses can dispose of more; disposeCount rises on every call, even when there
     * were no children.
     */
    open fun disposeContent() {
        removeAllViews()
        disposeCount++
    }

    /** Starts disposing on detach or release; the returned cleanup stops it. */
    fun disposeOnDetach(): () -> Unit {
        val listener = AttachStateListener(this)
        addOnAttachStateChangeListener(listener)
        val entry = ViewListenerEntry(this)
        // Creates the registry on first use, so a host that is never released still gets one.
        PoolingContainer.registryFor(this).entries.add(entry)
        // The cleanup receives both the listener and the entry so it can remove both routes.
        return ViewDetachCleanup(this, listener, entry)
    }
}

/** Disposes of a host's content when it is detached, unless a pooling container keeps it. */
class AttachStateListener(private val host: HostView) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        // Inside a pool, detaching is routine, so disposal waits for the pool's release call.
        if (!PoolingContainer.isWithinPoolingContainer(host)) host.disposeContent()
    }
}

/** Disposes of a host's content when its pool releases it. */
class ViewListenerEntry(private val host: HostView) {
    fun onRelease() {
        host.disposeContent()
    }
}

/** The release listeners kept for each view, and which views are pooling containers. */
object PoolingContainer {
    /**
     * Weak keys let a registry go away together with its view.
     */
    private val registries = WeakHashMap<View, Registry>()

    @JvmStatic
    fun registryFor(view: View): Registry = registries.getOrPut(view) { Registry() }

    /** Whether a parent of [view] keeps its views for reuse. */
    @JvmStatic
    fun isWithinPoolingContainer(view: View): Boolean {
        // Starts at the parent, so the view's own isPoolingContainer flag is never checked.
        var parent = view.parent
        // Stops at the first parent that is not a View, such as the window root.
        while (parent is View) {
            if (registries[parent]?.isPoolingContainer == true) return true
            parent = parent.parent
        }
        return false
    }

    class Registry {
        @JvmField
        val entries = ArrayList<ViewListenerEntry>()

        @JvmField
        var isPoolingContainer = false

        /** The pool let go of the view: every listener runs. */
        fun release() {
            // Iterates over a copy so a listener can add or remove entries during release.
            for (entry in entries.toList()) entry.onRelease()
        }
    }
}
