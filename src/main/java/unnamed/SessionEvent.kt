/*
 * Pairs session data with application info as a session-start event. The event type is fixed, so
 * toString and the hash include it but equals compares only the two fields.
 */
package unnamed

class SessionEvent(
    val sessionData: SessionInfo,
    val applicationInfo: AppInfo
) {
    override fun toString(): String {
        return "SessionEvent(eventType=${EventType.SESSION_START}, sessionData=$sessionData, applicationInfo=$applicationInfo)"
    }

    override fun hashCode(): Int {
        return (((EventType.SESSION_START.hashCode() * 31) + sessionData.hashCode()) * 31) + applicationInfo.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is SessionEvent &&
                sessionData == other.sessionData &&
                applicationInfo == other.applicationInfo
    }
}
