package unnamed

/**
 * Removes the attach state listener from the view and drops the registered entry when invoked.
 */
class ViewDetachCleanup(
    private val view: HostView,
    private val listener: AttachStateListener,
    private val key: ViewListenerEntry
) : () -> Unit {
    override fun invoke() {
        view.removeOnAttachStateChangeListener(listener)
        // The registry entry is dropped only after the listener is detached from the view.
        Base64Encoder.registryFor(view).entries.remove(key)
    }
}
