package unnamed

suspend fun recallSyncStep(sync: r60) {
    r60.d(sync)
}

suspend fun recallSync(sync: r60): Unit {
    val source=sync.i
    (source.i as ou).p()
    jy0.i(sync.h().e(),-1).g(i60(0, sync))
}

suspend fun recallSyncRetry(sync: r60): jo2 {
    // A jl0 result is returned as it is. h.h() is called twice.
    if(sync.h.h() is jl0)return sync.h.h() as jo2
    try{
        r60.e(sync)
    }catch(e:Throwable){
        // Any Throwable from r60.e is returned as y32(-1, e) instead of being rethrown.
        return y32(-1, e)
    }
    return r60.f(sync, false) as jo2
}
