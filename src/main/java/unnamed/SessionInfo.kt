/*
 * Plain data classes describing a session and the app and device it comes from; equality, hashCode
 * and copy come from the data class. EventType has a single value.
 */
package unnamed

/** The session a [SessionEvent] reports. */
data class SessionInfo(
    val sessionId: String,
    val firstSessionId: String,
    val sessionIndex: Int,
    val startedAtMillis: Long,
)

/** The app and device a [SessionEvent] comes from. */
data class AppInfo(
    val appId: String,
    val versionName: String,
    val deviceModel: String,
    val osVersion: String,
)

enum class EventType { SESSION_START }
