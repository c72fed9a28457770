package unnamed

import kotlinx.coroutines.channels.Channel

suspend fun startFollowingWrites(store: PreferencesDataStore) {
    PreferencesDataStore.startSync(store)
}

suspend fun followWrites(store: PreferencesDataStore): Unit {
    store.firstRead.done.await()
    BufferedFlow.of(store.fileCoordinator().changes(),Channel.CONFLATED).collect(StoreCollector(0, store))
}

suspend fun currentState(store: PreferencesDataStore): StoreState {
    // A StoreClosed result is returned as it is. cache.current() is called twice.
    if(store.cache.current() is StoreClosed)return store.cache.current()
    try{
        PreferencesDataStore.ensureRead(store)
    }catch(e:Throwable){
        // Any Throwable from ensureRead is returned as StoreReadError(-1, e) instead of being rethrown.
        return StoreReadError(-1, e)
    }
    return PreferencesDataStore.refresh(store, false) as StoreState
}
