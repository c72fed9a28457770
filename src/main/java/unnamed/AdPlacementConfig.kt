package unnamed

/**
 * One ad placement's settings. A daily limit of 0 or less means no cap; a non-positive wait falls
 * back to 5 s where it is read.
 */
data class AdPlacementConfig(
    val enabled: Boolean = true,
    val dailyImpressionLimit: Int = 0,
    val dailyClickLimit: Int = 0,
    val maxWaitSeconds: Long = 5L,
)
