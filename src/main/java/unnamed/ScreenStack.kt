/*
 * Holds a host's screen state in public mutable fields with no locking. Dismissal is not done
 * here: dismiss hands the key and this stack to a LambdaTask, which acts on the fields.
 */
package unnamed

/** Names a screen. */
data class ScreenKey(val name: String)

/**
 * The screens a host shows: [activeKey] is on top, [entries] wait to be shown, and
 * [listenerHandle] holds back other input while entries are pending. Dismissing a key that is not
 * the active one (LambdaTask 18) drops its waiting entries and lets the handle go.
 */
class ScreenStack {
    @JvmField
    var activeKey: ScreenKey? = null

    @JvmField
    val entries: MutableList<Entry> = ArrayList()

    @JvmField
    var listenerHandle: Handle? = null

    fun dismiss(key: ScreenKey) {
        LambdaTask(18, key, this).invoke()
    }

    /**
     * A key paired with its payload; several entries may share one key.
     */
    class Entry(@JvmField val key: ScreenKey, @JvmField val payload: Any?)

    /** A hold taken from [owner]; it ends when the owner releases it. */
    class Handle(@JvmField val owner: Owner?)

    /**
     * A fun interface, so an owner can be given as a lambda taking the handle and a reason.
     */
    fun interface Owner {
        fun release(handle: Handle, reason: Any?)
    }
}

/** The parts of the home screen. */
enum class HomeSection { CONNECTION, SERVER, TIME, TRAFFIC, ERROR }
