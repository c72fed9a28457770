/*
 * Static home for the application's singletons. A lateinit field read before assignment throws
 * UninitializedPropertyAccessException, and analytics() and remoteConfig() throw the same for
 * their nullable fields. Every read must therefore come after the application's setup.
 */
package unnamed

/**
 * The app-wide objects. SecureVpnApplication.onCreate builds them once, in order, while
 * [remoteConfigInstance] is still null; everything else reads them from here.
 */
object AppGraph {
    /**
     * Nullable rather than lateinit, so code can test whether setup has run without catching an
     * exception.
     */
    @JvmStatic
    var remoteConfigInstance: AppRemoteConfig? = null

    @JvmStatic
    var analyticsInstance: Analytics? = null

    @JvmStatic
    lateinit var crashReporter: ErrorReporter

    @JvmStatic
    lateinit var analyticsReporter: AnalyticsReporter

    @JvmStatic
    lateinit var appSettings: AppSettings

    /** The device region provider, `Analytics(3, context)`. */
    @JvmStatic
    lateinit var deviceRegionProvider: Analytics

    @JvmStatic
    lateinit var regionAvailabilityMonitor: RegionAvailabilityMonitor

    @JvmStatic
    lateinit var networkModule: NetworkModule

    @JvmStatic
    lateinit var pushRecallManager: PushRecallManager

    @JvmStatic
    lateinit var vpnRepository: VpnConnectionManager

    @JvmStatic
    lateinit var adsManager: DefaultAdsManager

    @JvmStatic
    fun analytics(): Analytics =
        analyticsInstance ?: throw UninitializedPropertyAccessException("analytics has not been initialized")

    @JvmStatic
    fun remoteConfig(): AppRemoteConfig =
        remoteConfigInstance ?: throw UninitializedPropertyAccessException("remoteConfig has not been initialized")
}
