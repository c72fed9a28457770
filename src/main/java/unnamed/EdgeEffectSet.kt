/*
 * Manages the overscroll edge effects and their fling handling. EdgeEffectSet lazily makes up to
 * four edge effects, each tinted and sized from the packed box in effectSize. EdgeEffectApi31
 * routes pull and distance calls to the API 31 methods and otherwise falls back to older ones.
 * isActive builds on it to tell whether an effect still shows. EdgeFlingMath computes how far a
 * fling travels, as Android's scrollers do, and lets a stretched effect absorb a fling that could
 * not pull it back.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.widget.EdgeEffect
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

/**
 * The edge effects of one overscroll, made on first use with the glow color [glowColor] (ARGB).
 * [effectSize] (whole pixels, packed as two ints) is the box they run along: top and bottom
 * effects take it as it is, left and right ones turned by a quarter.
 */
internal class EdgeEffectSet(private val context: Context, private val glowColor: Int) {
    var topEffect: EdgeEffect? = null
    var bottomEffect: EdgeEffect? = null
    var leftEffect: EdgeEffect? = null
    var rightEffect: EdgeEffect? = null
    var topEffectCopy: EdgeEffect? = null
    var bottomEffectCopy: EdgeEffect? = null
    var leftEffectCopy: EdgeEffect? = null
    var rightEffectCopy: EdgeEffect? = null

    /**
     * Read only when an effect is created, so it must be set before the getOrCreate calls; effects
     * made earlier keep their old size. Zero leaves effects unsized.
     */
    var effectSize: Long = 0L

    fun getOrCreateTop(): EdgeEffect = topEffect ?: create(false).also { topEffect = it }

    fun getOrCreateBottom(): EdgeEffect = bottomEffect ?: create(false).also { bottomEffect = it }

    fun getOrCreateLeft(): EdgeEffect = leftEffect ?: create(true).also { leftEffect = it }

    fun getOrCreateRight(): EdgeEffect = rightEffect ?: create(true).also { rightEffect = it }

    private fun create(sideEdge: Boolean): EdgeEffect {
        val effect = EdgeEffect(context)
        effect.color = glowColor
        if (effectSize != 0L) {
            val width = PackedOffset.x(effectSize)
            val height = PackedOffset.y(effectSize)
            // Side effects swap the two sides. For example, a 1080 by 400 box gives top and bottom
            // effects of 1080 by 400 and side effects of 400 by 1080.
            if (sideEdge) effect.setSize(height, width) else effect.setSize(width, height)
        }
        return effect
    }

    companion object {
        /** Whether [effect] is pulled out: stretched from API 31, not finished before. */
        @JvmStatic
        fun isActive(effect: EdgeEffect?): Boolean {
            if (effect == null) return false
            // Before API 31, getDistance always returns 0, so isFinished decides instead.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) EdgeEffectApi31.getDistance(effect) != 0f else !effect.isFinished
        }
    }
}

/** The pull distance calls that EdgeEffect has from API 31, with their older equivalents. */
object EdgeEffectApi31 {
    /** Pulls [effect] by [deltaDistance] (a fraction of its size); returns the fraction applied. */
    @JvmStatic
    fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return effect.onPullDistance(deltaDistance, displacement)
        effect.onPull(deltaDistance, displacement)
        // The older onPull returns nothing, so the whole delta is reported as applied.
        return deltaDistance
    }

    /** How far [effect] is stretched, as a fraction of its size; 0 before API 31. */
    @JvmStatic
    fun getDistance(effect: EdgeEffect): Float = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) effect.distance else 0f
}

/** Fling distances as Android's scrollers compute them, and an effect taking a fling. */
object EdgeFlingMath {
    private const val INFLEXION = 0.35f
    private const val SCROLL_FRICTION = 0.015f
    /**
     * About 2.36; the exponent below uses it as rate / (rate - 1).
     */
    private val DECELERATION_RATE = (ln(0.78) / ln(0.9)).toFloat()

    /** How far a fling at [velocity] pixels per second travels before it stops. */
    @JvmStatic
    fun flingDistance(velocity: Float, density: Density): Float {
        // Gravity times inches per meter times pixels per inch, with the scrollers' 0.84 factor.
        val physicalCoefficient = 9.80665f * 39.37f * density.density * 160f * 0.84f
        // The logarithm of the speed relative to the friction force; the distance grows
        // exponentially with it.
        val deceleration = ln(INFLEXION * abs(velocity) / (SCROLL_FRICTION * physicalCoefficient))
        return SCROLL_FRICTION * physicalCoefficient *
            exp(DECELERATION_RATE / (DECELERATION_RATE - 1f) * deceleration)
    }

    /**
     * When [effect], stretched over an edge of [size] pixels, would be pulled back within the
     * distance a fling at [velocity] travels, it absorbs the fling and the whole velocity is
     * returned as consumed; otherwise nothing is consumed.
     */
    @JvmStatic
    fun absorbedVelocity(effect: EdgeEffect, velocity: Float, size: Float, density: Density): Float {
        val stretched = EdgeEffectApi31.getDistance(effect) * size
        // With no stretch or no velocity there is nothing to absorb, so nothing is consumed.
        if (stretched == 0f || velocity == 0f) return 0f
        // If the fling would travel farther than the stretch, the effect is not absorbing it, so
        // the velocity is left for scrolling.
        if (flingDistance(velocity, density) > stretched) return 0f
        effect.onAbsorb(MathUtil.roundToInt(velocity))
        return velocity
    }
}
