/*
 * Suspend functions that run the owner's accessibility and content-capture loops.
 */
package unnamed

suspend fun runAccessibilityLoop(target: HostedComposition) {
    target.owner.accessibilityLoop.run()
}

suspend fun runContentCaptureLoop(target: HostedComposition) {
    target.owner.contentCaptureLoop.run()
}
