package unnamed

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.garvira.vpn.R

/** The home screen, as MainActivity sets it. */
object MainScreen {
    @JvmField
    val content = ComposableContent("MainScreen".hashCode(), { activity -> screenColumn(activity, R.string.screen_home_title) }, true)
}

/** The server list screen. */
class LocationScreen(val activity: Activity, val flags: Int) : ComposableContent.Screen {
    override fun createView(activity: Activity): View = screenColumn(activity, R.string.screen_location_title)
}

/** The screen shown after a connect succeeds. */
class SuccessScreen(val activity: Activity, val flags: Int) : ComposableContent.Screen {
    override fun createView(activity: Activity): View = screenColumn(activity, R.string.screen_success_title)
}

/** The debug settings screen. */
class BackdoorScreen(val activity: Activity, val flags: Int) : ComposableContent.Screen {
    override fun createView(activity: Activity): View = screenColumn(activity, R.string.screen_backdoor_title)
}

/** A vertical column whose first child is the screen's title. */
internal fun screenColumn(activity: Activity, titleRes: Int): LinearLayout {
    val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, activity.resources.displayMetrics).toInt()
    val column = LinearLayout(activity)
    column.orientation = LinearLayout.VERTICAL
    column.setPadding(padding, padding, padding, padding)
    val title = TextView(activity)
    title.id = R.id.screen_title
    title.setText(titleRes)
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
    column.addView(title)
    return column
}
