/*
 * Supplies default values through zero-argument lambdas. Each shared instance in the companion
 * fixes a kind, and invoke switches on it. A fresh Handler, DefaultNode or PathMeasureHolder is
 * built on every call, while the other kinds return constants or fail.
 */
package unnamed

import android.graphics.PathMeasure
import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Lambda

/**
 * Default value factories for composition locals; [kind] selects the value that [invoke] produces.
 */
class DefaultLocalValue : Lambda<Any?>, Function0<Any?> {
    @JvmField
    val kind: Int

    /**
     * The source argument is ignored. Every instance made this way gets kind 13, which invoke
     * handles in the else branch, answering with Unit.
     */
    constructor(source: ValueSource) : super(0) {
        kind = 13
    }

    constructor(arity: Int, kind: Int) : super(arity) {
        this.kind = kind
    }

    override fun invoke(): Any? {
        when (kind) {
            // These branches have no return of their own, so missingValue cannot return normally
            // for kinds 0 and 1.
            0 -> LocalErrors.missingValue("LocalViewConfiguration")
            1 -> LocalErrors.missingValue("LocalWindowInfo")
            // A new Handler bound to the main thread's Looper is made on each call, so callers
            // never share one instance.
            2 -> return Handler(Looper.getMainLooper())
            3 -> return false
            4 -> return false
            5 -> return DefaultNode(3)
            6 -> return PathMeasureHolder(PathMeasure())
            7, 8 -> return null
            9 -> return 0f
            10 -> return 0f
            11 -> return false
            12 -> return Unit
            else -> return Unit
        }
    }

    companion object {

        @JvmField
        val LocalViewConfiguration = DefaultLocalValue(0, 0)

        @JvmField
        val LocalWindowInfo = DefaultLocalValue(0, 1)

        @JvmField
        val MainHandler = DefaultLocalValue(0, 2)

        @JvmField
        val FalseFlagOne = DefaultLocalValue(0, 3)

        @JvmField
        val FalseFlagTwo = DefaultLocalValue(0, 4)

        @JvmField
        val NodeDefault = DefaultLocalValue(0, 5)

        @JvmField
        val PathMeasureWrapper = DefaultLocalValue(0, 6)

        @JvmField
        val NullDefaultOne = DefaultLocalValue(0, 7)

        @JvmField
        val NullDefaultTwo = DefaultLocalValue(0, 8)

        @JvmField
        val ZeroFloatOne = DefaultLocalValue(0, 9)

        @JvmField
        val ZeroFloatTwo = DefaultLocalValue(0, 10)

        @JvmField
        val FalseFlagThree = DefaultLocalValue(0, 11)

        @JvmField
        val UnitDefault = DefaultLocalValue(0, 12)
    }
}
