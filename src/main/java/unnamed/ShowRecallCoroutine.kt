package unnamed

/**
 * These only forward to target.c and do no checks of their own.
 */
suspend fun showRecall(target: c41) {
    target.c.h()
}

suspend fun showRecallAlternate(target: c41) {
    target.c()
}
