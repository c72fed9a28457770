package unnamed

/**
 * Removes the attach state listener from the view and drops the registered entry when invoked.
 */
class ViewDetachCleanup(
    private val view: HostView,
    private val listener: AttachStateListener,
    private val entry: ViewListenerEntry
) : () -> Unit {
    override fun invoke() {
        view.removeOnAttachStateChangeListener(listener)
        // The registry entry is dropped only after the listener is detached from the view.
        PoolingContainer.registryFor(view).entries.remove(entry)
    }
}
