package unnamed

import kotlinx.coroutines.channels.Channel

suspend fun startFollowingWrites(sync: PreferencesDataStore) {
    PreferencesDataStore.startSync(sync)
}

suspend fun followWrites(sync: PreferencesDataStore): Unit {
    sync.firstRead.done.await()
    BufferedFlow.of(sync.fileCoordinator().changes(),Channel.CONFLATED).collect(StoreCollector(0, sync))
}

suspend fun currentState(sync: PreferencesDataStore): StoreState {
    // A StoreClosed result is returned as it is. cache.current() is called twice.
    if(sync.cache.current() is StoreClosed)return sync.cache.current()
    try{
        PreferencesDataStore.ensureRead(sync)
    }catch(e:Throwable){
        // Any Throwable from ensureRead is returned as StoreReadError(-1, e) instead of being rethrown.
        return StoreReadError(-1, e)
    }
    return PreferencesDataStore.refresh(sync, false) as StoreState
}
