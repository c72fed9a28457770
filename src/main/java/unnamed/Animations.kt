/*
 * Easing curves and frame-driven animation. A Spec maps elapsed time to a value and a velocity, or
 * to null on arrival: Spring solves the damped spring in closed form, and TweenAnimSpec follows an
 * EasingCurve over a fixed duration. FloatAnimatable steps a Spec on each frame of the context's
 * clock, and a run counter lets a newer animateTo end an older one. The static helpers reach these
 * suspend calls for continuation-passing callers, with bit masks choosing defaults.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

/** Maps the elapsed fraction of an animation (0 to 1) to the fraction of its way travelled. */
fun interface EasingCurve {
    fun transform(fraction: Float): Float
}

object Easings {
    /** The standard curve: a cubic Bézier through (0.4, 0) and (0.2, 1), quick to start and slow to settle. */
    @JvmField
    val standard: EasingCurve = cubicBezier(0.4f, 0f, 0.2f, 1f)

    /**
     * With control x values in 0..1, the curve's x grows with t. A bisection on t therefore finds
     * the point whose x equals the fraction, and that point's y is returned.
     */
    private fun cubicBezier(x1: Float, y1: Float, x2: Float, y2: Float): EasingCurve {
        fun bezier(t: Float, p1: Float, p2: Float): Float {
            val u = 1 - t
            return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t
        }
        return EasingCurve { fraction ->
            if (fraction <= 0f || fraction >= 1f) {
                fraction.coerceIn(0f, 1f)
            } else {
                var low = 0f
                var high = 1f
                // 24 halvings leave t within 2⁻²⁴, about 6e-8, of the solution.
                repeat(24) {
                    val mid = (low + high) / 2
                    if (bezier(mid, x1, x2) < fraction) low = mid else high = mid
                }
                bezier((low + high) / 2, y1, y2)
            }
        }
    }
}

object Animations {
    /** How a value moves from a start to a target over time. */
    interface Spec {
        /**
         * Value and velocity (per second) [playNanos] after the start, or null once the value has
         * arrived at [target].
         */
        fun frame(playNanos: Long, start: Float, target: Float, startVelocity: Float): FloatArray?
    }

    /** A damped spring (unit mass); it stops once both distance and speed fall below [visibilityThreshold]. */
    class Spring(
        @JvmField val dampingRatio: Float,
        @JvmField val stiffness: Float,
        @JvmField val visibilityThreshold: Float,
    ) : Spec {
        override fun frame(playNanos: Long, start: Float, target: Float, startVelocity: Float): FloatArray? {
            val t = playNanos / 1_000_000_000.0
            val x0 = (start - target).toDouble()
            val v0 = startVelocity.toDouble()
            // With unit mass, the natural frequency is √stiffness; for example, stiffness 1500
            // gives about 38.7 rad/s.
            val omega = sqrt(stiffness.toDouble())
            val zeta = dampingRatio.toDouble()
            val x: Double
            val v: Double
            // Under-damped: the value oscillates at ω√(1−ζ²) inside an e^(−ζωt) envelope, with b
            // chosen so the velocity at t = 0 equals v0.
            if (zeta < 1.0) {
                val damped = omega * sqrt(1 - zeta * zeta)
                val a = zeta * omega
                val b = (v0 + a * x0) / damped
                val decay = exp(-a * t)
                x = decay * (x0 * cos(damped * t) + b * sin(damped * t))
                v = decay * ((b * damped - a * x0) * cos(damped * t) - (x0 * damped + a * b) * sin(damped * t))
            } else if (zeta == 1.0) {
                val b = v0 + omega * x0
                val decay = exp(-omega * t)
                x = (x0 + b * t) * decay
                v = (b - omega * (x0 + b * t)) * decay
            } else {
                // Over-damped: two negative real rates with r1 > r2, where c1 + c2 = x0 and c1·r1
                // + c2·r2 = v0, so position and velocity both start right.
                val spread = omega * sqrt(zeta * zeta - 1)
                val r1 = -zeta * omega + spread
                val r2 = -zeta * omega - spread
                val c2 = (v0 - r1 * x0) / (r2 - r1)
                val c1 = x0 - c2
                x = c1 * exp(r1 * t) + c2 * exp(r2 * t)
                v = c1 * r1 * exp(r1 * t) + c2 * r2 * exp(r2 * t)
            }
            // Distance and speed must both be under the threshold; for example, with 0.01, a value
            // 0.005 from the target that still moves at 0.5 per second keeps going.
            if (abs(x) < visibilityThreshold && abs(v) < visibilityThreshold) return null
            return floatArrayOf((target + x).toFloat(), v.toFloat())
        }
    }

    /** Animates [animatable] to [goal] (its current target when null), then runs [onEnd]. */
    @JvmStatic
    fun animateTo(
        animatable: FloatAnimatable,
        goal: Float?,
        spec: Spec,
        onEnd: ((FloatAnimatable) -> Unit)?,
        continuation: Continuation,
    ): Any? = SuspendCalls.call(continuation) {
        animatable.animateTo(goal ?: animatable.targetValue, spec, animatable.velocity, onEnd)
    }
}

/** Moves from start to target in [durationMillis], along [easing]. */
class TweenAnimSpec(@JvmField val durationMillis: Int, @JvmField val easing: EasingCurve) : Animations.Spec {
    override fun frame(playNanos: Long, start: Float, target: Float, startVelocity: Float): FloatArray? {
        // A duration of 0 ends on the first frame, since FloatAnimatable plays that frame at 0 ns.
        val durationNanos = durationMillis * 1_000_000L
        if (playNanos >= durationNanos) return null
        val fraction = playNanos.toFloat() / durationNanos
        val value = start + (target - start) * easing.transform(fraction)
        val step = 0.001f
        val ahead = start + (target - start) * easing.transform(minOf(1f, fraction + step))
        // Velocity is a finite difference over 0.1% of the duration, in units per second; 300 ms
        // gives a 0.0003 s step. Near the end the look-ahead is held at 1, so the last frames
        // report a lower speed.
        val velocity = (ahead - value) / (step * durationMillis / 1000f)
        return floatArrayOf(value, velocity)
    }
}

/** Runs when an animation has ended; [kind] names the animation. */
class EndBlock(@JvmField val kind: Int) : (FloatAnimatable) -> Unit {
    override fun invoke(animatable: FloatAnimatable) = Unit
}

/**
 * A float that animates frame by frame on the coroutine context's [FrameClock]. A newer
 * [animateTo] takes over: the older one returns at its next frame without running its end block.
 */
class FloatAnimatable(initialValue: Float) {
    @Volatile
    var value: Float = initialValue
        private set

    @Volatile
    var velocity: Float = 0f
        private set

    @Volatile
    var targetValue: Float = initialValue
        private set

    /**
     * Each animateTo takes the next run number. A run that sees a different number after a frame
     * has been superseded, and it returns without touching value or calling onEnd.
     */
    private val runs = AtomicInteger()

    suspend fun animateTo(
        target: Float,
        spec: Animations.Spec,
        initialVelocity: Float = velocity,
        onEnd: ((FloatAnimatable) -> Unit)? = null,
    ) {
        val run = runs.incrementAndGet()
        // Starts from the current value, even partway through a superseded run, and that run's
        // velocity is also the default initialVelocity.
        val start = value
        targetValue = target
        val clock = Helpers.frameClock(currentCoroutineContext())
        var startNanos = -1L
        while (true) {
            val frameNanos = clock.withFrameNanos { it }
            if (runs.get() != run) return
            // The first frame's time becomes time zero, so the spec's first playNanos is 0.
            if (startNanos < 0) startNanos = frameNanos
            val state = spec.frame(frameNanos - startNanos, start, target, initialVelocity)
            if (state == null) {
                value = target
                velocity = 0f
                break
            }
            value = state[0]
            velocity = state[1]
        }
        onEnd?.invoke(this)
    }

    companion object {
        /**
         * [animateTo] with defaults: bit 2 of [defaults] set uses a plain spring for [spec], bit 4
         * the current velocity for [initialVelocity], as does a null velocity.
         */
        fun animateToDefault(
            animatable: FloatAnimatable,
            target: Float?,
            spec: Animations.Spec,
            initialVelocity: Float?,
            continuation: Continuation,
            defaults: Int,
        ): Any? {
            // Bit 2 makes spring use mask 7, so all three defaults apply: damping 1, stiffness
            // 1500 and threshold 0.01.
            val useSpec = if (defaults and 2 != 0) Toolkit.spring(0f, 0f, 0f, 7) else spec
            // For example, defaults 6 takes both the default spring and the animatable's current
            // velocity.
            val velocity = if (defaults and 4 != 0 || initialVelocity == null) animatable.velocity else initialVelocity
            return SuspendCalls.call(continuation) {
                animatable.animateTo(target ?: animatable.targetValue, useSpec, velocity)
            }
        }
    }
}

/** Holds the animated offset of a bottom sheet. */
class SheetOffsetHolder(@JvmField val animatable: FloatAnimatable)

object Toolkit {
    /**
     * A spring spec. Set bits of [defaults] replace arguments with their defaults: 1 the damping
     * ratio (1, no bounce), 2 the stiffness (1500), 4 the visibility threshold (0.01).
     */
    @JvmStatic
    fun spring(dampingRatio: Float, stiffness: Float, visibilityThreshold: Float, defaults: Int): Animations.Spring =
        Animations.Spring(
            if (defaults and 1 != 0) 1f else dampingRatio,
            if (defaults and 2 != 0) 1500f else stiffness,
            if (defaults and 4 != 0) 0.01f else visibilityThreshold,
        )

    /** The first value of [flow], or null when it ends without one. */
    @JvmStatic
    fun firstOrNull(flow: Flow<*>, continuation: Continuation): Any? =
        SuspendCalls.call(continuation) { flow.firstOrNull() }
}
