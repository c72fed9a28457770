/*
 * A value that rests on anchor positions and moves between them with a stepped tween. Each
 * animateTo records its coroutine's Job, so the next call can cancel a run still in progress. It
 * then eases the offset one delay at a time and publishes the target as settled. The static
 * animateTo runs the same tween for callers that pass a continuation.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.ceil
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A tween: [durationMillis] long, shaped by [easing], stepped every [frameMillis]. */
class AnimationConfig(
    @JvmField val durationMillis: Long = 300L,
    @JvmField val easing: (Float) -> Float = EASE_IN_OUT,
    @JvmField val frameMillis: Long = 16L,
) {
    companion object {
        /**
         * Cubic ease-in-out, symmetric about the midpoint: t = 0.25 gives 0.0625, t = 0.5 gives
         * 0.5 and t = 0.75 gives 0.9375.
         */
        @JvmField
        val EASE_IN_OUT: (Float) -> Float = { t ->
            if (t < 0.5f) 4f * t * t * t else 1f - (-2f * t + 2f).let { it * it * it } / 2f
        }
    }
}

/**
 * A value that rests at one of [anchors] (value to position). [offset] moves between anchors
 * while an animation runs; [settledValue] changes when one ends at its target.
 */
class AnchoredValueState(initialValue: Any?, @JvmField val anchors: Map<Any?, Float>) {
    private val settled = MutableStateFlow(initialValue)
    private val position = MutableStateFlow(anchors[initialValue] ?: 0f)
    private var animationJob: Job? = null

    val settledValue: StateFlow<Any?> = settled.asStateFlow()

    val offset: StateFlow<Float> = position.asStateFlow()

    /** The anchor nearest the current offset, or the settled value when there are no anchors. */
    fun currentValue(): Any? {
        val at = position.value
        // Among equally near anchors, the first in map order wins; the settled value is returned
        // when there are no anchors or when the nearest anchor's key is null.
        return anchors.minByOrNull { abs(it.value - at) }?.key ?: settled.value
    }

    /**
     * Animates the offset to [target]'s anchor with [spec] and settles there; a newer animation
     * cancels this one. A target without an anchor settles at once.
     */
    suspend fun animateTo(target: Any?, spec: AnimationConfig) {
        val job = currentCoroutineContext()[Job]
        // A Job is never cancelled by its own call, so a second call from the same coroutine does
        // not end its own run.
        animationJob?.takeIf { it !== job }?.cancel(CancellationException("Superseded by a newer animation"))
        animationJob = job
        try {
            val to = anchors[target]
            if (to != null) {
                val from = position.value
                // Rounds up to at least one frame: the default 300 ms at 16 ms per frame gives
                // ceil(18.75) = 19 steps.
                val frames = ceil(spec.durationMillis.toDouble() / spec.frameMillis).toInt().coerceAtLeast(1)
                for (frame in 1..frames) {
                    delay(spec.frameMillis)
                    position.value = from + (to - from) * spec.easing(frame.toFloat() / frames)
                }
                // Lands exactly on the anchor, whatever the last eased step left.
                position.value = to
            }
            settled.value = target
        } finally {
            // Clears the slot only if no newer animation has taken it.
            if (animationJob === job) animationJob = null
        }
    }

    companion object {
        /**
         * [animateTo] for a body that passes itself as the continuation. A tween starts from rest,
         * so the fling [velocity] and the mask of defaulted parameters have no part in it.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun animateTo(
            state: AnchoredValueState,
            target: Any?,
            spec: AnimationConfig,
            velocity: Float?,
            continuation: kotlin.coroutines.Continuation<Any?>,
            defaults: Int,
        ): Any? = SuspendCalls.call(continuation) { state.animateTo(target, spec) }
    }
}
