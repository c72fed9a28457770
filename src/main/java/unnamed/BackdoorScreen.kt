/*
 * Builds the debug settings view from a layout and wires two switches to the app's AppSettings.
 * Each switch shows its flow's value at creation and forwards every toggle to its
 * DispatchFunction.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import com.garvira.vpn.R

/**
 * The debug settings: debug mode and the test ad unit ids, each a switch that stores its choice
 * through DispatchFunction (kind 1 and kind 2 over the app's AppSettings).
 */
class BackdoorScreen(val activity: Activity, val flags: Int) : ComposableContent.Screen {
    override fun createView(activity: Activity): View {
        val root = activity.layoutInflater.inflate(R.layout.screen_backdoor, null)
        val settings: AppSettings = AppGraph.appSettings
        // The values are read once here, so the switches don't follow later changes to the flows.
        bind(root.requireViewById<CompoundButton>(R.id.backdoor_debug_mode), settings.debugMode.value,
            DispatchFunction(1, settings, AppSettings::class.java, "setDebugMode", "setDebugMode(Z)V", 0, 1))
        bind(root.requireViewById<CompoundButton>(R.id.backdoor_debug_ad_id), settings.useDebugAdId.value,
            DispatchFunction(1, settings, AppSettings::class.java, "setUseDebugAdId", "setUseDebugAdId(Z)V", 0, 2))
        return root
    }

    private fun bind(switch: CompoundButton, checked: Boolean, onChange: DispatchFunction) {
        // The checked state is set before the listener is attached, so showing the initial value
        // does not trigger a write.
        switch.isChecked = checked
        switch.setOnCheckedChangeListener { _, isChecked -> onChange.invoke(isChecked) }
    }
}
