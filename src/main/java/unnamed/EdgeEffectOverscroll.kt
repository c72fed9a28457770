/*
 * Drives the four edge overscroll effects of a scrollable area from drag pulls, flings and size
 * changes. Each pull method turns a drag delta into a fraction of the current size and passes it
 * to the matching effect, along with the normalized touch position. It then reports how much of
 * the delta was consumed. onFling lets active effects take velocity before the caller's fling and
 * absorb what is left after it. size, offset and edgeEffects are shared by every method, and the
 * pull math assumes onSizeChanged has set a non-zero size first. Visible changes are signalled by
 * writing invalidateTrigger, and API 31 and later take a separate pull and absorb path.
 */
package unnamed

import android.content.Context
import android.os.Build

internal class EdgeEffectOverscroll(
    context: Context,
    private val density: Density,
    glowColor: Long,
    config: OverscrollConfiguration,
) : OverscrollController {
    /**
     * onFling clears this after the caller's fling has returned.
     */
    var scrollInProgress = false

    // Both halves hold NaN while no offset has been set.
    private var offset: Long = 9205357640488583168L

    /**
     * Holds the four edge effects and their copies; the glow color is converted to an ARGB int
     * once, at construction.
     */
    val edgeEffects = EdgeEffectSet(context, ColorConversions.toArgbInt(glowColor))

    /**
     * Setting this value makes it so that it gets redrawn every time the effect changes
     */
    val invalidateTrigger: MutableValueState = MutableValueState(Unit, StatePolicies.NEVER_EQUAL)

    /** Whether [invalidate] updates [invalidateTrigger]. */
    private val enabled: Boolean = true

    /**
     * Packed float width in the high 32 bits and float height in the low 32 bits; zero until
     * onSizeChanged runs.
     */
    private var size = 0L

    var trackedId = -1L

    /**
     * Only the pre-API-31 modifier receives the overscroll configuration.
     */
    private val overscrollDelegate: OverscrollModifier =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both branches wrap this controller in an EdgeEffectOverscrollHandler inside a
            // HandlerNode and share edgeEffects, so the modifier works on the same effects the
            // pull methods change.
            Api31OverscrollModifier(
                HandlerNode(null, null, EdgeEffectOverscrollHandler(this)),
                this,
                edgeEffects
            )
        } else {
            LegacyOverscrollModifier(
                HandlerNode(null, null, EdgeEffectOverscrollHandler(this)),
                this,
                edgeEffects,
                config
            )
        }

    /**
     * Offset divided by the current size; the size center is used while no offset is set.
     */
    fun getNormalizedOffset(): Long {
        var position = offset
        // Clearing the top bit of each 32-bit half before comparing makes the unset value match
        // whatever the signs of its halves, and the center of size is used in its place.
        if ((0x7fffffff7fffffffL and position) == 9205357640488583168L) {
            position = SizeMath.center(size)
        }
        // Each axis is divided on its own; for example, offset (50, 200) on size (100, 400) gives
        // (0.5, 0.5), while a zero size gives NaN or infinity.
        val x = Float.fromBits((position shr 32).toInt()) / Float.fromBits((size shr 32).toInt())
        val y = Float.fromBits((position and 0xffffffffL).toInt()) /
            Float.fromBits((size and 0xffffffffL).toInt())
        // Repacks with x in the high half, the same layout as size and offset.
        return (y.toRawBits().toLong() and 0xffffffffL) or (x.toRawBits().toLong() shl 32)
    }

    fun onSizeChanged(size: Long) {
        // Both checks must read the old size before the next lines overwrite it.
        val oldSizeWasZero = SizeValue.areEqual(this.size, 0L)
        val sizeDidNotChange = SizeValue.areEqual(size, this.size)
        this.size = size

        // With an unchanged size, the effects keep their sizes and nothing is released.
        if (!sizeDidNotChange) {
            // Effects take integer sizes, so each dimension is rounded; for example, 100.4 x 200.6
            // becomes 100 x 201.
            val roundedWidth = MathUtil.roundToInt(Float.fromBits((size shr 32).toInt()))
            val intSize = (MathUtil.roundToInt(Float.fromBits((size and 0xffffffffL).toInt())).toLong() and
                0xffffffffL) or (roundedWidth.toLong() shl 32)
            val width = (intSize shr 32).toInt()
            val height = (intSize and 0xffffffffL).toInt()
            with(edgeEffects) {
                effectSize = intSize
                topEffect?.setSize(width, height)
                bottomEffect?.setSize(width, height)
                // Side effects are rotated, so they get height as their width and width as their
                // height.
                leftEffect?.setSize(height, width)
                rightEffect?.setSize(height, width)
                topEffectCopy?.setSize(width, height)
                bottomEffectCopy?.setSize(width, height)
                leftEffectCopy?.setSize(height, width)
                rightEffectCopy?.setSize(height, width)
            }
        }
        if (!oldSizeWasZero && !sizeDidNotChange) {
            // The size changed after it had been set, so release the effects.
            releaseEdgeEffects()
        }
    }

    suspend fun onFling(velocity: Long, performFling: suspend (Long) -> Velocity2D) {
        // Without a size, no effect is touched: the full velocity goes to performFling and nothing
        // is released.
        if (SizeValue.isEmpty(size)) {
            performFling(velocity)
            return
        }
        val width = Float.fromBits((size shr 32).toInt())
        val height = Float.fromBits((size and 0xffffffffL).toInt())
        // Negative x velocity is taken by an active left effect, positive by an active right one;
        // the right case flips the sign going in and coming out, so absorbedVelocity gets a
        // negative velocity in both cases.
        val velocityLeft = if (
            EdgeEffectSet.isActive(edgeEffects.leftEffect) &&
            Velocity2D.getX(velocity) < 0f
        ) {
            EdgeFlingMath.absorbedVelocity(edgeEffects.getOrCreateLeft(), Velocity2D.getX(velocity), width, density)
        } else if (
            EdgeEffectSet.isActive(edgeEffects.rightEffect) &&
            Velocity2D.getX(velocity) > 0f
        ) {
            -EdgeFlingMath.absorbedVelocity(edgeEffects.getOrCreateRight(), -Velocity2D.getX(velocity), width, density)
        } else {
            0f // No pull occurred, consume nothing
        }
        val velocityTop = if (
            EdgeEffectSet.isActive(edgeEffects.topEffect) &&
            Velocity2D.getY(velocity) < 0f
        ) {
            EdgeFlingMath.absorbedVelocity(edgeEffects.getOrCreateTop(), Velocity2D.getY(velocity), height, density)
        } else if (
            EdgeEffectSet.isActive(edgeEffects.bottomEffect) &&
            Velocity2D.getY(velocity) > 0f
        ) {
            -EdgeFlingMath.absorbedVelocity(edgeEffects.getOrCreateBottom(), -Velocity2D.getY(velocity), height, density)
        } else {
            0f
        }
        // At most one edge per axis contributes, so consumed holds one horizontal and one vertical
        // share.
        val consumed = Velocity2D.pack(
            velocityLeft,
            velocityTop
        )
        // Redraws only when an edge took some velocity.
        if (consumed != 0L) invalidate()

        // The caller flings with what the edges did not take; for example, an x velocity of -800
        // with -300 consumed leaves -500.
        val leftover =
            Velocity2D.subtract(velocity, consumed)
        val remaining = performFling(leftover)

        // Subtracts what performFling returned from what it was given; for example, given -500 and
        // returned -500, the result is 0 and no edge absorbs anything on x.
        val remainingVelocity =
            Velocity2D.subtract(
                leftover,
                remaining.packedValue
            )
        scrollInProgress = false

        // The remaining velocity is absorbed by the edge it points to.
        if (Velocity2D.getX(remainingVelocity) > 0f) {
            val effect = edgeEffects.getOrCreateLeft()
            // Rounded to an int; for example, 1234.6 becomes 1235.
            val amount = MathUtil.roundToInt(Velocity2D.getX(remainingVelocity))
            // From API 31, onAbsorb is called unconditionally. On older releases, it is called
            // only when the effect reports isFinished, and otherwise the remainder is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                effect.onAbsorb(amount)
            } else if (effect.isFinished) {
                effect.onAbsorb(amount)
            }
        } else if (Velocity2D.getX(remainingVelocity) < 0f) {
            val effect = edgeEffects.getOrCreateRight()
            val amount = -MathUtil.roundToInt(Velocity2D.getX(remainingVelocity))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                effect.onAbsorb(amount)
            } else if (effect.isFinished) {
                effect.onAbsorb(amount)
            }
        }

        if (Velocity2D.getY(remainingVelocity) > 0f) {
            val effect = edgeEffects.getOrCreateTop()
            val amount = MathUtil.roundToInt(Velocity2D.getY(remainingVelocity))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                effect.onAbsorb(amount)
            } else if (effect.isFinished) {
                effect.onAbsorb(amount)
            }
        } else if (Velocity2D.getY(remainingVelocity) < 0f) {
            val effect = edgeEffects.getOrCreateBottom()
            val amount = -MathUtil.roundToInt(Velocity2D.getY(remainingVelocity))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                effect.onAbsorb(amount)
            } else if (effect.isFinished) {
                effect.onAbsorb(amount)
            }
        }

        // Runs after any absorb, so every pulled edge is released once the fling ends.
        releaseEdgeEffects()
    }

    fun invalidate() {
        // Under the never-equal policy, writing Unit counts as a change every time.
        if (enabled) invalidateTrigger.setValue(Unit)
    }

    /**
     * Pulls the top edge by the y part of [delta]; returns the consumed amount, or the
     * whole delta while the effect still has a distance.
     */
    fun pullTop(delta: Long): Float {
        // The touch x, as a fraction of the width, gives the effect the position along the top
        // edge where the pull is applied.
        val normalizedX = Float.fromBits((getNormalizedOffset() shr 32).toInt())
        val deltaY = Float.fromBits((delta and 0xffffffffL).toInt())
        val height = Float.fromBits((size and 0xffffffffL).toInt())
        // For example, a 50 px downward drag on a 500 px tall area gives 0.1.
        var sizeFraction = deltaY / height
        val effect = edgeEffects.getOrCreateTop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // onPullDistance returns the fraction actually applied, which can be smaller than
            // requested; older releases apply the whole fraction through onPull.
            sizeFraction = EdgeEffectApi31.onPullDistance(effect, sizeFraction, normalizedX)
        } else {
            effect.onPull(sizeFraction, normalizedX)
        }
        // Scales back to pixels; for example, 0.1 of 500 is 50.
        val consumed = height * sizeFraction
        val distance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) EdgeEffectApi31.getDistance(effect) else 0f
        // Distance can be non-zero only on API 31 and later; while the effect still has a
        // distance, the whole deltaY is returned.
        return if (distance == 0f) consumed else deltaY
    }

    /**
     * Pulls the bottom edge by the y part of [delta]; returns the consumed amount, or the
     * whole delta while the effect still has a distance.
     */
    fun pullBottom(delta: Long): Float {
        val normalizedX = Float.fromBits((getNormalizedOffset() shr 32).toInt())
        val deltaY = Float.fromBits((delta and 0xffffffffL).toInt())
        val height = Float.fromBits((size and 0xffffffffL).toInt())
        // Negated because the bottom edge is pulled by a negative delta; for example, -50 over 500
        // gives 0.1.
        var sizeFraction = -(deltaY / height)
        // Mirrored position: a touch at 0.2 of the width is passed as 0.8.
        val oppositeSize = 1.0f - normalizedX
        val effect = edgeEffects.getOrCreateBottom()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sizeFraction = EdgeEffectApi31.onPullDistance(effect, sizeFraction, oppositeSize)
        } else {
            effect.onPull(sizeFraction, oppositeSize)
        }
        // Negated back so the consumed amount carries the sign of deltaY.
        val consumed = height * -sizeFraction
        val distance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) EdgeEffectApi31.getDistance(effect) else 0f
        return if (distance == 0f) consumed else deltaY
    }

    /**
     * Pulls the left edge by the x part of [delta]; returns the consumed amount, or the
     * whole delta while the effect still has a distance.
     */
    fun pullLeft(delta: Long): Float {
        val normalizedY = Float.fromBits((getNormalizedOffset() and 0xffffffffL).toInt())
        val deltaX = Float.fromBits((delta shr 32).toInt())
        val width = Float.fromBits((size shr 32).toInt())
        var sizeFraction = deltaX / width
        // The left edge also takes the mirrored position, 1 - y.
        val oppositeSize = 1.0f - normalizedY
        val effect = edgeEffects.getOrCreateLeft()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sizeFraction = EdgeEffectApi31.onPullDistance(effect, sizeFraction, oppositeSize)
        } else {
            effect.onPull(sizeFraction, oppositeSize)
        }
        val consumed = width * sizeFraction
        val distance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) EdgeEffectApi31.getDistance(effect) else 0f
        return if (distance == 0f) consumed else deltaX
    }

    /**
     * Pulls the right edge by the x part of [delta]; returns the consumed amount, or the
     * whole delta while the effect still has a distance.
     */
    fun pullRight(delta: Long): Float {
        val normalizedY = Float.fromBits((getNormalizedOffset() and 0xffffffffL).toInt())
        val deltaX = Float.fromBits((delta shr 32).toInt())
        val width = Float.fromBits((size shr 32).toInt())
        // Negated like the bottom case, but the position normalizedY is passed unmirrored.
        var sizeFraction = -(deltaX / width)
        val effect = edgeEffects.getOrCreateRight()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sizeFraction = EdgeEffectApi31.onPullDistance(effect, sizeFraction, normalizedY)
        } else {
            effect.onPull(sizeFraction, normalizedY)
        }
        val consumed = width * -sizeFraction
        val distance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) EdgeEffectApi31.getDistance(effect) else 0f
        return if (distance == 0f) consumed else deltaX
    }

    fun releaseEdgeEffects() {
        with(edgeEffects) {
            // Each present main effect is released and its isFinished is read afterwards. The flag
            // stays true once any effect is still running, and the copies are left untouched.
            var stillAnimating = false
            stillAnimating = topEffect?.run {
                onRelease()
                !isFinished
            } ?: false || stillAnimating
            stillAnimating = bottomEffect?.run {
                onRelease()
                !isFinished
            } ?: false || stillAnimating
            stillAnimating = leftEffect?.run {
                onRelease()
                !isFinished
            } ?: false || stillAnimating
            stillAnimating = rightEffect?.run {
                onRelease()
                !isFinished
            } ?: false || stillAnimating
            // A single invalidate after all four releases, made only if one of them is still
            // animating.
            if (stillAnimating) invalidate()
        }
    }
}
