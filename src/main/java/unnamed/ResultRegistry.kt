/*
 * Implements activity-result handling for one Activity. A key must have a request code before it
 * can be launched. RegisteredLauncher and LauncherHolder forward launch and unregister to the
 * registry. dispatchResult either calls the registered callback with the contract's parsed output
 * or parks the result until the key registers again. Small helpers are included too: a random
 * request-code generator, a callback proxy that reads its function from a state holder, a lazily
 * generated sequence, a sequence that can be iterated only once, and a Bundle read that works
 * across API levels.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import kotlin.random.Random

/**
 * The activity-result callbacks of one Activity, keyed by name. Each key gets a request code;
 * [launch] starts the contract's intent with it, and the Activity hands every result to
 * [dispatchResult]. A result that arrives with no callback registered waits in [pendingResults]
 * (raw) or [parsedPendingResults] (parsed) until its key registers again.
 */
class ResultRegistry(private val activity: Activity) {
    /**
     * A Bundle, so raw results can be kept as Parcelables; ResultEntry is one.
     */
    val pendingResults = Bundle()
    /**
     * Kept in step with keyToCode; unregister removes the pair from both maps.
     */
    val codeToKey = HashMap<Int, String>()
    val keyToCode = HashMap<String, Int>()
    val parsedPendingResults = HashMap<String, Any?>()
    val keyToCallback = HashMap<String, CallbackRecord>()

    /** Starts [contract]'s intent for [input] under [key]'s request code. */
    fun launch(key: String, contract: ResultContract, input: Any?) {
        val code = keyToCode[key]
            ?: throw IllegalStateException("Attempting to launch an unregistered launcher with key $key")
        activity.startActivityForResult(contract.createIntent(activity, input), code)
    }

    /** Delivers a result to the callback registered for [requestCode]; false when the code is not ours. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false lets the Activity handle request codes this registry never issued.
        val key = codeToKey[requestCode] ?: return false
        val record = keyToCallback[key]
        // With no callback, the raw entry is parked and any older parsed result for the key is
        // dropped, so only the latest result waits.
        if (record == null) {
            parsedPendingResults.remove(key)
            pendingResults.putParcelable(key, ResultEntry(resultCode, data))
        } else {
            val parsed = record.contract.parseResult(data, resultCode)
            // The callback is registered but its holder's function is still null, so the parsed
            // result waits and replaces any earlier one.
            if (record.callback.ready) record.callback(parsed) else parsedPendingResults[key] = parsed
        }
        return true
    }

    /** Forgets [key]'s request code and callback; results still waiting for it stay. */
    fun unregister(key: String) {
        // Only the mappings go; results in pendingResults and parsedPendingResults are left in
        // place.
        keyToCode.remove(key)?.let { codeToKey.remove(it) }
        keyToCallback.remove(key)
    }
}

/**
 * How a launcher's input becomes an intent and a result its output: by default the input is the
 * intent to start and the output a [ResultEntry].
 */
open class ResultContract {
    /**
     * The default contract requires the input to be an Intent; any other input throws
     * ClassCastException.
     */
    open fun createIntent(context: Context, input: Any?): Intent = input as Intent

    open fun parseResult(data: Intent?, resultCode: Int): Any? = ResultEntry(resultCode, data)
}

/** A result as the Activity received it. */
class ResultEntry(@JvmField val resultCode: Int, @JvmField val data: Intent?) : Parcelable {
    /**
     * Activity.RESULT_OK is -1, so a cancelled result (0) reads as not ok.
     */
    val isOk: Boolean
        get() = resultCode == Activity.RESULT_OK

    override fun describeContents(): Int = 0

    /**
     * Writes the code, then a 0/1 presence flag, then the Intent only when there is one;
     * createFromParcel reads in the same order, so the two must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ResultEntry> {
            override fun createFromParcel(source: Parcel): ResultEntry {
                val code = source.readInt()
                // Flag 0 yields null without reading any Intent bytes.
                val data = if (source.readInt() == 0) null else Intent.CREATOR.createFromParcel(source)
                return ResultEntry(code, data)
            }

            override fun newArray(size: Int): Array<ResultEntry?> = arrayOfNulls(size)
        }
    }
}

/** A registered callback: [callback] reads the latest function from its holder. */
class CallbackRecord(@JvmField val callback: CallbackProxy, @JvmField val contract: ResultContract)

/** Calls the function [state] holds at the time of the call (kind 0: a one-argument function). */
class CallbackProxy(@JvmField val kind: Int, @JvmField val state: Any?) : (Any?) -> Any? {
    /** Whether a function is there to call. */
    val ready: Boolean
        get() = (state as MutableStateHolder).value != null

    /**
     * Calls whatever function the holder has now; with a null value the cast fails, which is why
     * dispatchResult checks ready first.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = ((state as MutableStateHolder).value as (Any?) -> Any?).invoke(p1)
}

/** The launcher a registry hands out for one key. */
class RegisteredLauncher(
    private val registry: ResultRegistry,
    private val key: String,
    private val contract: ResultContract,
) : ActivityLauncher() {
    override fun launch(input: Any?) = registry.launch(key, contract, input)

    override fun unregister() = registry.unregister(key)
}

/** A stable launcher whose registered one is set on registration. */
class LauncherHolder : ActivityLauncher() {
    /**
     * Null until registration assigns it; until then, launch and unregister throw
     * IllegalStateException.
     */
    var launcher: ActivityLauncher? = null

    override fun launch(input: Any?) {
        val current = launcher ?: throw IllegalStateException("Launcher has not been initialized")
        current.launch(input)
    }

    override fun unregister() {
        val current = launcher ?: throw IllegalStateException("Launcher has not been initialized")
        current.unregister()
    }
}

/** What a registration returns: [dispose] unregisters it (kind 0: the holder's launcher). */
class UnregisterEffect(@JvmField val kind: Int, @JvmField val target: Any?) {
    /**
     * The target is cast to LauncherHolder whatever the kind is.
     */
    fun dispose() {
        (target as LauncherHolder).unregister()
    }
}

/** Proposes request codes at random, above the 16-bit range callers may use themselves (kind 0). */
class CodeGenerator(@JvmField val kind: Int) : () -> Any? {
    /**
     * nextInt(from, until) returns 65536 through Int.MAX_VALUE - 1, so generated codes never fall
     * in 0..65535.
     */
    override fun invoke(): Any? = Random.nextInt(0x10000, Int.MAX_VALUE)
}

/** A function of one argument over [target] (kind 24: calls the no-argument [target], ignoring it). */
class FunctionAdapter(@JvmField val kind: Int, @JvmField val target: Any?) : (Any?) -> Any? {
    /**
     * The argument is ignored; only the no-argument target is called.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = (target as () -> Any?).invoke()
}

/** The sequence [first], then [next] of each element, ending at the first null. */
class GeneratorSequence(
    private val first: () -> Any?,
    private val next: (Any?) -> Any?,
) : Sequence<Any?> {
    override fun iterator(): Iterator<Any?> = object : Iterator<Any?> {
        private var started = false
        private var pending: Any? = null
        private var ready = false

        // Computes at most one element per step, and ready stops repeated hasNext calls from
        // advancing twice. For example, with first returning 1 and next returning x+1 below 3
        // (else null), the sequence is 1, 2, 3.
        private fun advance() {
            if (ready) return
            // Once pending is null, pending?.let(next) stays null, so next is never called with
            // null and the sequence stays ended.
            pending = if (!started) first() else pending?.let(next)
            started = true
            ready = true
        }

        override fun hasNext(): Boolean {
            advance()
            return pending != null
        }

        override fun next(): Any? {
            advance()
            val value = pending ?: throw NoSuchElementException()
            // Clearing ready makes the following hasNext or next compute the next element.
            ready = false
            return value
        }
    }
}

/** A sequence that may be iterated only once. */
class OnceSequence(sequence: Sequence<Any?>) : Sequence<Any?> {
    private var source: Sequence<Any?>? = sequence

    override fun iterator(): Iterator<Any?> {
        // The lock ensures two threads calling iterator at once cannot both take the source.
        val current = synchronized(this) {
            val taken = source ?: throw IllegalStateException("This sequence can be consumed only once.")
            source = null
            taken
        }
        return current.iterator()
    }
}

object BundleParcels {
    /** [bundle]'s parcelable under [key] when it is a [type]. */
    @JvmStatic
    fun <T : Any> get(bundle: Bundle, key: String, type: Class<T>): T? =
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33 added the typed overload; older releases use the deprecated untyped call, and
            // Class.cast passes null through.
            bundle.getParcelable(key, type)
        } else {
            @Suppress("DEPRECATION")
            type.cast(bundle.getParcelable<Parcelable>(key))
        }
}
