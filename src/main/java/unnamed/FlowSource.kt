/*
 * Connects hand-written bodies that pass their own continuation to coroutine code, each of them
 * handing its suspending work to SuspendCalls.call. FlowOwner pairs a source flow with an
 * on-demand read, and both feed its collector. LambdaFlow emits one provider read per collection,
 * skipping the init marker. BlockFlow relays a FlowOwner's source through a buffered channel, and
 * MergingChannelFlow interleaves two such flows. UpdateViewModel shows one message at a time,
 * serialized by a mutex and ended by dismissal or timeout.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** A cold flow that the hand-written bodies collect with their own continuation. */
interface FlowSource {
    val flow: Flow<Any?>

    fun collect(collector: FlowCollector<Any?>, continuation: Continuation): Any? =
        SuspendCalls.call(continuation) { flow.collect(collector) }
}

object FlowDefaults {
    /** What a value provider returns while it has no value yet; nothing is emitted for it. */
    @JvmField
    val initMarker: Any = Any()
}

/**
 * Follows a [source] flow and a value read on demand ([read]); every value either gives is
 * collected into it and handed to [onValue].
 */
class FlowOwner(
    @JvmField val source: Flow<Any?>,
    private val read: () -> Any?,
    private val onValue: (Any?) -> Unit,
) : FlowCollector<Any?> {
    fun currentValue(): Any? = read()

    override suspend fun emit(value: Any?) = onValue(value)
}

/** Reads a value for a provider flow; kind 1, the only one, reads a [FlowOwner]'s current value. */
class ValueProvider(@JvmField val kind: Int, @JvmField val owner: Any?) : () -> Any? {
    /**
     * kind is not checked here; owner must be a FlowOwner, or the cast throws.
     */
    override fun invoke(): Any? = (owner as FlowOwner).currentValue()
}

/** Emits what [provider] gives, unless that is [FlowDefaults.initMarker]. */
class ProviderFlowBlock(@JvmField val provider: () -> Any?, @JvmField val completion: Continuation?) {
    suspend fun emitTo(collector: FlowCollector<Any?>) {
        val value = provider()
        // The provider is read once per collection, so each collection emits at most one value.
        if (value !== FlowDefaults.initMarker) collector.emit(value)
    }
}

/** Sends everything a [FlowOwner]'s source emits into the producing channel. */
class SourceBlock(@JvmField val owner: Any?, @JvmField val completion: Continuation?, @JvmField val kind: Int) {
    suspend fun produce(scope: ProducerScope<Any?>) {
        (owner as FlowOwner).source.collect { scope.send(it) }
    }
}

/** The flow of a provider block; [kind] tags the block it runs. */
class LambdaFlow(@JvmField val kind: Int, @JvmField val block: ProviderFlowBlock) : FlowSource {
    /**
     * The flow is cold, so each collection runs the block again.
     */
    override val flow: Flow<Any?> = kotlinx.coroutines.flow.flow { block.emitTo(this) }
}

/** A channel flow fed by [block], buffered by [capacity] and run in [context] when given. */
class BlockFlow(@JvmField val block: SourceBlock, context: CoroutineContext?, capacity: Int) : FlowSource {
    override val flow: Flow<Any?> = channelFlow<Any?> { block.produce(this) }.buffer(capacity).let {
        // buffer fuses its capacity into the channel, and flowOn moves the producing side into
        // context.
        if (context != null) it.flowOn(context) else it
    }
}

/** Both flows' values as they come, buffered by [capacity] with [onOverflow], collected in [context]. */
class MergingChannelFlow(
    first: FlowSource,
    second: FlowSource,
    context: CoroutineContext,
    capacity: Int,
    onOverflow: BufferOverflow,
) : FlowSource {
    /**
     * Values interleave in arrival order, with no ordering between the two sources.
     */
    override val flow: Flow<Any?> = merge(first.flow, second.flow).buffer(capacity, onOverflow).flowOn(context)
}

object Awaits {
    /** Waits until [target] completes, failing after [timeoutMillis] when one is given. */
    @JvmStatic
    fun awaitOn(target: Job, timeoutMillis: Long?, continuation: Continuation): Any? =
        SuspendCalls.call(continuation) {
            // withTimeout throws TimeoutCancellationException when time runs out; with no timeout
            // the wait has no limit.
            if (timeoutMillis == null) target.join() else withTimeout(timeoutMillis) { target.join() }
        }
}

/** A result that is awaited before it is known. */
class PendingRequest {
    private val result = CompletableDeferred<Any?>()

    /**
     * Only the first complete or fail takes effect; later calls return false.
     */
    fun complete(value: Any?): Boolean = result.complete(value)

    fun fail(error: Throwable): Boolean = result.completeExceptionally(error)

    fun await(continuation: Continuation): Any? = SuspendCalls.call(continuation) { result.await() }
}

class RequestWrapper(@JvmField val request: PendingRequest)

/** Runs [block] on each [load]. */
class Loader(private val block: suspend () -> Any?) {
    fun load(continuation: Continuation): Any? = SuspendCalls.call(continuation, block)
}

/** One read of the preferences store; snapshots holding equal values are equal. */
class PreferencesSnapshot(private val values: Map<String, Any?>) {
    fun asMap(): Map<String, Any?> = values

    /**
     * Map equality ignores entry order, so two reads with the same entries are equal.
     */
    override fun equals(other: Any?): Boolean = other is PreferencesSnapshot && values == other.values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = values.toString()
}

/** Reads the preferences kept by [holder]. */
class PreferenceRepository(@JvmField val holder: PreferenceStore)

/**
 * The update prompt's messages: one is shown at a time, and [showMessage] returns once it is
 * dismissed or has been shown for [displayMillis].
 */
class UpdateViewModel(private val displayMillis: Long = 4000L) {
    private val queue = Mutex()
    private val shown = MutableStateFlow<String?>(null)
    private var dismissal: CompletableDeferred<Unit>? = null

    val message: StateFlow<String?> = shown.asStateFlow()

    suspend fun show(text: String) {
        // The mutex makes concurrent show calls wait their turn, so only one message is shown at a
        // time.
        queue.withLock {
            val done = CompletableDeferred<Unit>()
            // Set before the text is published, so a dismiss made once the message is visible ends
            // this wait.
            dismissal = done
            shown.value = text
            try {
                // withTimeoutOrNull returns null instead of throwing, so a message that times out
                // ends normally.
                withTimeoutOrNull(displayMillis) { done.await() }
            } finally {
                // Runs even when the caller is cancelled, so the message never stays on screen.
                shown.value = null
                dismissal = null
            }
        }
    }

    fun dismiss() {
        // Does nothing when no message is up; completing an already completed deferred is a no-op.
        dismissal?.complete(Unit)
    }

    companion object {
        fun showMessage(viewModel: UpdateViewModel, text: String, continuation: Continuation): Any? =
            SuspendCalls.call(continuation) { viewModel.show(text) }
    }
}
