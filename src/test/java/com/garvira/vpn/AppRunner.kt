/*
 * Boots the app under Robolectric against StandInServers and opens one chosen activity. It lets
 * that activity's startup work run for a while, then dumps what the screen shows: its visible
 * texts, any activity it started, and a PNG of the window. Nothing is asserted; the output is for
 * a person to read.
 */
package com.garvira.vpn

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvira.vpn.feature.backdoor.BackdoorActivty
import com.garvira.vpn.feature.location.LocationActivity
import com.garvira.vpn.feature.success.ConnectionSuccessActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import standin.StandInServers

/**
 * Starts the app on Robolectric (not a test: its name keeps `mvn test` from running it): the
 * stand-in servers, the application, then the activity named by -Dapp.activity (MainActivity by
 * default) with the push action of -Dapp.push; prints the screen's texts and saves it as
 * target/app-<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the stand-in API
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @Test
    fun run() {
        StandInServers().use { servers ->
            servers.install()
            // The VPN permission counts as given, as on a device where the user granted it before.
            ShadowVpnService.setPrepareResult(null)
            val name = System.getProperty("app.activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
            // An activity name that is not in this list makes first() throw
            // NoSuchElementException.
            val type = listOf(
                MainActivity::class.java, LocationActivity::class.java,
                ConnectionSuccessActivity::class.java, BackdoorActivty::class.java,
            ).first { it.simpleName == name }
            val intent = Intent(RuntimeEnvironment.getApplication(), type)
            // A blank or absent app.push leaves the extra out, so the activity starts with no push
            // action.
            System.getProperty("app.push")?.takeIf { it.isNotBlank() }
                ?.let { intent.putExtra("com.garvira.vpn.extra.PUSH_ACTION", it) }
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Background work (node list, probes, ads) answers in real time; the main looper in steps.
            repeat(30) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            val root = activity.window.decorView
            println("== $name")
            printTexts(root)
            // nextStartedActivity takes the intent off Robolectric's queue, so it is printed at
            // most once.
            shadowOf(activity).nextStartedActivity?.let { println("-> started ${it.component?.shortClassName}") }
            // Sized from the decor view as setup() laid it out; GraphicsMode NATIVE is what makes
            // drawing produce real pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory; mkdirs creates target/ when it is
            // missing.
            val file = File("target/app-$name.png").absoluteFile.apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved $file")
        }
    }

    private fun printTexts(view: View) {
        // A hidden or gone view skips its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Clickable texts are printed in brackets, so buttons stand apart from labels.
        if (view is TextView && view.text.isNotEmpty()) println(if (view.isClickable) "[${view.text}]" else view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
