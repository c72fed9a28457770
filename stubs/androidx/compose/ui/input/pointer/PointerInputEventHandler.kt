// Stands in for Jetpack Compose's PointerInputEventHandler, which the app calls in its compiled form, invoke(scope, continuation).
package androidx.compose.ui.input.pointer

import kotlin.coroutines.Continuation

/** Handles pointer input over [scope]; returns its result, or the suspended marker while it waits. */
fun interface PointerInputEventHandler {
    fun invoke(scope: Any?, continuation: Continuation<Any?>): Any?
}
