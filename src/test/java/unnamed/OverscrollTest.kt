/*
 * Robolectric tests for EdgeEffectOverscroll, with the platform edge effects put in stretch mode
 * through StretchShadow so that pulls, size changes and flings move real EdgeEffect state. The
 * tests read that state back, partly by reflection on private fields. Density 1 keeps pixels and
 * density units equal, and each test first sets a 200 by 100 size, the measure that pulls are
 * scaled against.
 */
package unnamed

import android.widget.EdgeEffect
import com.garvira.vpn.FreshApp
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.*
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's own EdgeEffect shadow answers TYPE_NONE, which turns every effect off. This one
 * answers the stretch behaviour a device has from API 31 on; the effects' own code does the rest.
 */
@Implements(EdgeEffect::class)
class StretchShadow {
    @Implementation(minSdk = 31)
    protected fun getCurrentEdgeEffectBehavior(): Int = 1 // EdgeEffect.TYPE_STRETCH
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StretchShadow::class])
class OverscrollTest {
    @get:Rule val freshApp = FreshApp()

    private val config = OverscrollConfiguration()
    private val overscroll =
        EdgeEffectOverscroll(RuntimeEnvironment.getApplication(), Density(1f), config.glowColor.value, config)
    private val effects = overscroll.edgeEffects

    private fun xy(x: Float, y: Float) = Velocity2D.pack(x, y)
    private fun stretch(effect: EdgeEffect?) = effect!!.distance
    /**
     * Reads private fields and static state constants by name, so states are compared without
     * knowing their values.
     */
    private fun field(effect: EdgeEffect?, name: String): Any = ReflectionHelpers.getField(effect!!, name)
    private fun stateNamed(name: String): Int = ReflectionHelpers.getStaticField(EdgeEffect::class.java, name)

    @Test
    fun pullsStretchEachEdgeByTheirShareOfTheSize() {
        overscroll.onSizeChanged(xy(200f, 100f))
        // A pull of 10 on a height of 100 and a pull of 20 on a width of 200 both stretch their
        // edge by 0.1, the pull's share of that side.
        assertEquals(10f, overscroll.pullTop(xy(0f, 10f)), 1e-3f)
        assertEquals(-10f, overscroll.pullBottom(xy(0f, -10f)), 1e-3f)
        assertEquals(20f, overscroll.pullLeft(xy(20f, 0f)), 1e-3f)
        assertEquals(-20f, overscroll.pullRight(xy(-20f, 0f)), 1e-3f)
        for (edge in listOf(effects.topEffect, effects.bottomEffect, effects.leftEffect, effects.rightEffect)) {
            assertEquals(0.1f, stretch(edge), 1e-4f)
        }
        // Pulling back takes the delta while stretched, then what remained.
        assertEquals(-4f, overscroll.pullTop(xy(0f, -4f)), 1e-3f)
        // After the -4, top holds 6 of its 10; a -20 pull can take only those 6, so it returns -6
        // and leaves no stretch.
        assertEquals(-6f, overscroll.pullTop(xy(0f, -20f)), 1e-3f)
        assertEquals(0f, stretch(effects.topEffect), 0f)
    }

    @Test
    fun onlyARealSizeChangeReleasesThePulledEffects() {
        overscroll.onSizeChanged(xy(200f, 100f))
        overscroll.pullLeft(xy(20f, 0f))
        // Reporting the same size again leaves the pulled left edge in STATE_PULL; only the change
        // of width to 300 starts its recede and stores the new size.
        overscroll.onSizeChanged(xy(200f, 100f))
        assertEquals(stateNamed("STATE_PULL"), field(effects.leftEffect, "mState"))
        overscroll.onSizeChanged(xy(300f, 100f))
        assertEquals(stateNamed("STATE_RECEDE"), field(effects.leftEffect, "mState"))
        assertEquals(PackedSize.pack(300, 100), effects.effectSize)
    }

    @Test
    fun flingIsAbsorbedOrEndsInTheEdgeItPointsTo() = runBlocking {
        overscroll.onSizeChanged(xy(200f, 100f))
        overscroll.pullTop(xy(0f, 10f))
        var given = 0L
        overscroll.onFling(xy(0f, -100f)) { given = it; Velocity2D(0L) }
        // The top edge, stretched by the earlier pull, takes this slow fling: the lambda is given
        // no Y velocity and the top effect gains its own.
        assertEquals(0f, Velocity2D.getY(given), 0f)
        assertNotEquals(0f, field(effects.topEffect, "mVelocity"))
        // Too fast to absorb: what the fling leaves ends in the bottom edge.
        overscroll.onFling(xy(0f, -5000f)) { given = it; Velocity2D(0L) }
        // The lambda gets the full -5000, since none of this fling is taken before it runs.
        assertEquals(-5000f, Velocity2D.getY(given), 0f)
        assertNotEquals(0f, field(effects.bottomEffect, "mVelocity"))
    }
}
