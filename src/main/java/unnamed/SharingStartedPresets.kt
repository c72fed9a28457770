/*
 * Provides sharing strategies and flow adapters. WhileSubscribed.command feeds the subscriber
 * count through TransformLatestFlow, with SharingCommandTransform turning each count into
 * commands. Everything before the first START is dropped, and repeated commands are removed. The
 * other classes wrap blocks or targets as flow operators and collectors, casting their arguments
 * to the types they expect.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest

/**
 * Sets the state to [newState]; a non-null [expectedState] makes it a compare-and-set. Returns
 * whether the state was set.
 */
fun MutableStateFlow<Any?>.updateState(expectedState: Any?, newState: Any?): Boolean {
    // A null expected state means an unconditional set, so null cannot serve as a compare-and-set
    // expectation.
    if (expectedState == null) {
        value = newState
        return true
    }
    // MutableStateFlow.compareAndSet compares by equals, not identity.
    return compareAndSet(expectedState, newState)
}

object FlowSymbols {
    /** Marks a shared flow that has no initial value. */
    @JvmField
    val NO_VALUE: Any = object {
        // Gives the marker a readable name when printed.
        override fun toString() = "NO_VALUE"
    }
}

/** The sharing strategies of [SharingStarted] and a while-subscribed one with readable timeouts. */
object SharingStartedPresets {
    @JvmField
    val eagerly: SharingStarted = SharingStarted.Eagerly

    @JvmField
    val lazily: SharingStarted = SharingStarted.Lazily

    @JvmStatic
    fun whileSubscribed(stopTimeoutMillis: Long = 0, replayExpirationMillis: Long = Long.MAX_VALUE): SharingStarted =
        WhileSubscribed(stopTimeoutMillis, replayExpirationMillis)

    /**
     * Starts on the first subscriber; [stopTimeoutMillis] after the last one leaves it stops, and
     * [replayExpirationMillis] later it resets the shared value.
     */
    data class WhileSubscribed(val stopTimeoutMillis: Long, val replayExpirationMillis: Long) : SharingStarted {
        init {
            // Negative timeouts throw IllegalArgumentException at construction.
            require(stopTimeoutMillis >= 0) { "stopTimeout($stopTimeoutMillis ms) cannot be negative" }
            require(replayExpirationMillis >= 0) { "replayExpiration($replayExpirationMillis ms) cannot be negative" }
        }

        @Suppress("UNCHECKED_CAST")
        override fun command(subscriptionCount: StateFlow<Int>): Flow<SharingCommand> =
            TransformLatestFlow(
                SharingCommandTransform(this, null),
                subscriptionCount,
                kotlin.coroutines.EmptyCoroutineContext,
                Channel.BUFFERED,
                BufferOverflow.SUSPEND,
            ).dropWhile { it != SharingCommand.START }.distinctUntilChanged() as Flow<SharingCommand>
    }
}

/**
 * Turns one subscriber count into sharing commands: START while there are subscribers, otherwise
 * STOP and STOP_AND_RESET_REPLAY_CACHE after the strategy's timeouts. Strategies other than
 * [SharingStartedPresets.WhileSubscribed] use no stop timeout and never expire the replay.
 */
class SharingCommandTransform(
    @JvmField val started: SharingStarted,
    completion: Continuation?,
) : Function3<Any?, Any?, Any?, Any?> {
    /** p1 is the collector, p2 the subscriber count, p3 the continuation. */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        SuspendCalls.call(p3 as Continuation) { emitCommands(p1 as FlowCollector<Any?>, p2 as Int) }

    private suspend fun emitCommands(collector: FlowCollector<Any?>, count: Int) {
        // Any positive count means START, whatever the strategy.
        if (count > 0) {
            collector.emit(SharingCommand.START)
            return
        }
        val strategy = started as? SharingStartedPresets.WhileSubscribed
        delay(strategy?.stopTimeoutMillis ?: 0L)
        val replayExpiration = strategy?.replayExpirationMillis ?: Long.MAX_VALUE
        // A replay expiration of 0 skips STOP and sends the reset directly after the stop timeout.
        // Long.MAX_VALUE waits practically forever, so the reset is never sent.
        if (replayExpiration > 0) {
            collector.emit(SharingCommand.STOP)
            delay(replayExpiration)
        }
        collector.emit(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
    }
}

/** Predicate of the command stream: true until the first START ([kind] 3). */
class CommandFilter(
    @JvmField val arity: Int,
    completion: Continuation?,
    @JvmField val kind: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The second argument is unused; the result is a boxed Boolean.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = p1 != SharingCommand.START
}

/** True for a positive subscriber count. */
class PositiveCountPredicate(@JvmField val arity: Int, completion: Continuation?) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? = (p1 as Int) > 0
}

/** An operator over [upstream] with a block: [kind] 9 drops values while the block says true. */
class OperatorFlow(
    @JvmField val kind: Int,
    @JvmField val upstream: Flow<*>,
    @JvmField val block: Function2<*, *, *>,
) : Flow<Any?> {
    private val operated: Flow<Any?> = when (kind) {
        // The block's result is cast to Boolean, so a block returning anything else throws.
        9 -> upstream.dropWhile { SuspendIntrinsics.invokeBlock(block, it) as Boolean }
        else -> throw IllegalArgumentException("Unknown operator kind $kind")
    }

    override suspend fun collect(collector: FlowCollector<Any?>) = operated.collect(collector)
}

/**
 * For each value of [upstream], runs [transform] (collector, value); a newer value cancels the
 * run for the previous one. Buffered with [capacity] and [onBufferOverflow], run in [context].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TransformLatestFlow(
    @JvmField val transform: Function3<*, *, *, *>,
    @JvmField val upstream: Flow<*>,
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val onBufferOverflow: BufferOverflow,
) : Flow<Any?> {
    /**
     * Buffering follows transformLatest, and flowOn moves everything upstream of it into the given
     * context.
     */
    private val operated: Flow<Any?> =
        upstream.transformLatest<Any?, Any?> { value -> SuspendIntrinsics.invokeBlock(transform, this, value) }
            .buffer(capacity, onBufferOverflow)
            .flowOn(context)

    override suspend fun collect(collector: FlowCollector<Any?>) = operated.collect(collector)
}

/** The per-value block of collect-latest ([kind] 0): emits what [action] returns for the value. */
class LatestCollectBlock(
    @JvmField val action: Function2<*, *, *>,
    completion: Continuation?,
    @JvmField val kind: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = SuspendCalls.call(p3 as Continuation) {
        (p1 as FlowCollector<Any?>).emit(SuspendIntrinsics.invokeBlock(action, p2))
    }
}

/** A collector that drops every value. */
class NopCollector private constructor() : FlowCollector<Any?> {
    /**
     * Every value is accepted and ignored, so collecting into this only runs the flow.
     */
    override suspend fun emit(value: Any?) = Unit

    companion object {
        @JvmField
        val INSTANCE = NopCollector()
    }
}

/** Forwards each collected value to [target] ([kind] 0), a collector such as a MutableStateFlow. */
class ValueCollector(@JvmField val kind: Int, @JvmField val target: Any?) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) = (target as FlowCollector<Any?>).emit(value)
}
