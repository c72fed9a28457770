/*
 * Makes sure the target attribution holder has an AppsFlyer id, and runs as a suspendable state
 * machine. If afId is already non-empty, it returns at once. Otherwise it asks AppsFlyerLib for
 * the id up to four times, waiting 500 ms after each empty answer, and stores the first non-empty
 * id in afId and in prefs under "af_afid". Before each delay it saves the loop bound, the attempt
 * number and the holder in fields, and state 1 tells invokeSuspend to continue the loop from
 * there. Any exception ends the work quietly with Unit.
 */
package unnamed

import com.appsflyer.AppsFlyerLib

class AppsFlyerIdFetcher(
    @JvmField val target: AppsFlyerAttribution,
    completion: Continuation?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var maxAttempts = 0

    @JvmField
    var attemptIndex = 0

    /**
     * 0 starts fresh and 1 resumes after a delay; any other value means resume was called before
     * invoke, which raises illegalState.
     */
    @JvmField
    var state: Int = 0

    @JvmField
    var scope: Any? = null

    @JvmField
    var source: AppsFlyerAttribution? = null

    override fun create(completion: Continuation?, value: Any?): Continuation {
        val fetcher = AppsFlyerIdFetcher(target, completion)
        fetcher.scope = value
        return fetcher
    }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p2 as Continuation?, p1) as AppsFlyerIdFetcher).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        var attempts = 0
        var attempt = 0
        val attribution: AppsFlyerAttribution?
        when (state) {
            0 -> {
                ResultKt.throwOnFailure(result)
                attribution = target
                try {
                    if (!attribution.afId.isNullOrEmpty()) {
                        return Unit
                    }
                    // Four attempts with a delay after each empty one: when all of them fail, the
                    // loop has waited 4 × 500 = 2000 ms before returning.
                    attempts = 4
                    attempt = 0
                } catch (_: Throwable) {
                    return Unit
                }
            }
            1 -> {
                val previousAttempt = attemptIndex
                attempts = maxAttempts
                attribution = source
                try {
                    ResultKt.throwOnFailure(result)
                    // Resumption goes on with the attempt after the one saved before the delay.
                    attempt = previousAttempt + 1
                } catch (_: Throwable) {
                    return Unit
                }
            }
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }

        try {
            while (attempt < attempts) {
                val id =
                    AppsFlyerLib.getInstance().getAppsFlyerUID(
                        attribution!!.app,
                    )

                if (!id.isNullOrEmpty()) {
                    attribution.afId = id
                    val editor = attribution.prefs.edit()
                    editor.putString("af_afid", id)
                    editor.apply()

                    return Unit
                }

                // Locals are lost across the suspension, so the loop state goes into fields for
                // state 1 to restore.
                scope = null
                source = attribution
                maxAttempts = attempts
                attemptIndex = attempt
                state = 1

                if (DelayKt.delay(500L, this) === suspended) {
                    return suspended
                }

                attempt++
            }
        } catch (_: Throwable) {
            // Failures while reading the id are ignored
        }
        return Unit
    }
}
