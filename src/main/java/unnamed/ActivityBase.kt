/*
 * Shared activity plumbing. ActivityBase offers each activity result to its ResultRegistry first
 * and runs the actions screens queued for teardown. ActivityCallbacks keeps a started-activity
 * count under its own lock, and ActivityInitializer fits the window to the system bars by API
 * level. ActivityLauncher's companion turns a ComposableContent into the content view and tags
 * that view with the content's key.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

/**
 * The base of the app's activities. Activity results go to [resultRegistry] first, where the
 * launchers a screen registered (MultiplexLambda selector 0) pick up their own.
 */
abstract class ActivityBase : Activity() {
    val resultRegistry: ResultRegistry = ResultRegistry(this)

    /** What the screen asks to be done when the activity is destroyed. */
    val onDestroyActions = mutableListOf<() -> Unit>()

    override fun onDestroy() {
        // Actions run in the order they were added. The list is emptied afterwards, so none runs
        // twice and none keeps its captured objects reachable.
        onDestroyActions.forEach { it() }
        onDestroyActions.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result the registry reports as handled stops here; any other goes to Activity's
        // default handling.
        if (!resultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}

/** Counts the activities between onStart and onStop: the app is in the foreground while above 0. */
object ActivityCallbacks : Application.ActivityLifecycleCallbacks {
    @Volatile
    @JvmStatic
    var startedCount: Int = 0

    override fun onActivityStarted(activity: Activity) {
        synchronized(this) { startedCount++ }
    }

    override fun onActivityStopped(activity: Activity) {
        // The floor at 0 keeps a stop that had no counted start from driving the count negative.
        synchronized(this) { if (startedCount > 0) startedCount-- }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}

/** Prepares an activity's window before its screen is set: the content stays inside the system bars. */
object ActivityInitializer {
    @JvmStatic
    fun initialize(activity: Activity) {
        val window = activity.window
        // setDecorFitsSystemWindows exists from API 30; earlier releases set the deprecated
        // fitsSystemWindows flag on the decor view instead.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(true)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.fitsSystemWindows = true
        }
    }

    @JvmStatic
    fun apply(activity: Activity) = initialize(activity)
}

/**
 * A launcher for another activity's result (the VPN permission screen and the like); subclasses
 * say how [launch] starts it. The companion puts a screen into an activity.
 */
abstract class ActivityLauncher {
    abstract fun launch(input: Any?)

    /** Releases the registration behind this launcher. */
    abstract fun unregister()

    companion object {
        /** Builds the screen of [content] and makes it the activity's content view. */
        @JvmStatic
        fun setContent(activity: Activity, content: ComposableContent) {
            // The key is stored under the screen_key id, so getTag with that id reads it back and
            // the view's plain tag is left alone.
            val view = content.content.createView(activity)
            view.setTag(R_TAG_KEY, content.key)
            activity.setContentView(view)
        }

        @JvmStatic
        fun launch(activity: Activity, content: ComposableContent) = setContent(activity, content)

        private val R_TAG_KEY = com.garvira.vpn.R.id.screen_key
    }
}

/** A screen to show: its [key], what builds its view, and whether it is tracked by that key. */
class ComposableContent(val key: Int, val content: Screen, val tracked: Boolean) {
    fun interface Screen {
        fun createView(activity: Activity): View
    }
}
