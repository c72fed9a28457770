package unnamed

suspend fun focusSearch(target: c83) {
    // Each reads target.d once and forwards to one of its fields.
    val owner=target.d
    owner.U.d()
}

suspend fun focusSearchAlternate(target: c83) {
    val owner=target.d
    owner.V.a()
}
