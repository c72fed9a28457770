/*
 * Makes sure the tunnel engine binding is touched at most once per process, however many times
 * start() is called.
 */
package com.garvira.vpn.core.vpn

import engine.Engine
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.ProxyLogger

/**
 * Loads the tunnel engine binding once per process, when the service is created. A binding that
 * fails to load is logged, not thrown, so the service itself still starts.
 */
object VpnNativeGuards {
    private val started = AtomicBoolean(false)

    fun start() {
        // The flag is set before the load, so a load that fails is never tried again.
        if (!started.compareAndSet(false, true)) return
        try {
            Engine.touch()
        } catch (e: Throwable) {
            ProxyLogger.log("Tunnel engine binding unavailable: $e")
        }
    }
}
