package unnamed

/**
 * These only forward to target.waiter and target.run and do no checks of their own.
 */
suspend fun awaitRun(target: RunOnce) {
    target.waiter.await()
}

suspend fun runOnce(target: RunOnce) {
    target.run()
}
