/*
 * Opens a preferences data store named by name for the given context, wired to two callbacks bound
 * to this instance and an IO-dispatcher coroutine scope.
 */
package unnamed

import android.content.Context

class PreferenceStore(context: Context, val name: String) {

    val localState = ThreadLocal<Any?>()

    private val Context.dataStore: PreferencesDataStore by DataStoreDelegate(
        name,
        CallbackAdapter(9, PreferenceStoreCallbacks(this, 0)),
        PreferenceStoreCallbacks(this, 1),
        CoroutineScopes.create(IoDispatcher.instance + DispatcherProvider.newJob())
    )

    val dataStore: PreferencesDataStore = context.dataStore
}
