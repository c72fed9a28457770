package unnamed

/** Present, as [TestEnvironment.instance], only when the app runs under Robolectric. */
class RobolectricMarker
