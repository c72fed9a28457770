/*
 * Runs a foreground VPN that sends IPv4 traffic from a TUN interface to a SOCKS5 proxy through the
 * Go engine. onStartCommand checks the START intent's extras and posts the ongoing notification.
 * It then stops any earlier tunnel, builds the interface, and passes its descriptor and a proxy
 * URI to Engine.insert before starting a worker thread. stopTunnel and shutdown share
 * tunnelActive, running and tunThread, and shutdown also settles the time balance kept in the
 * "VpnTime" preferences. A STOP action followed by onDestroy runs shutdown twice; the second pass
 * finds both flags false and the start timestamp already 0.
 */
package com.garvira.vpn.core.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.garvira.vpn.R;

import engine.Engine;
import engine.Key;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import unnamed.NetUtil;
import unnamed.NotificationBuilder;
import unnamed.ProxyLogger;
import unnamed.Tun2SocksTask;

public final class SecureVpnService extends VpnService {
    /**
     * Fallback DNS servers, used when the intent has no dns_servers list or none of its entries
     * resolves to an IPv4 address; on API 33 and up they are also excluded from the tunnel.
     */
    public static final List<String> defaultDnsServers = CollectionsKt.listOf("8.8.8.8", "1.1.1.1", "223.5.5.5");
    /**
     * Set only after Engine.insert. Together with the static running flag, it decides whether
     * stopTunnel calls Engine.stop.
     */
    public boolean tunnelActive;
    public Thread tunThread;
    /**
     * Static and volatile, so a write on one thread is seen by reads on any other, and the value
     * outlives a single service instance until stopTunnel clears it.
     */
    public static volatile boolean running;

    /**
     * Calls Engine.stop only when a flag says a tunnel was started, but always clears both flags
     * and the thread field. With nothing running it only resets state. onStartCommand calls it
     * before building a new interface, so the old engine is stopped before Engine.insert gets a
     * new key.
     */
    public final void stopTunnel() {
        if (this.tunnelActive || running) {
            try {
                Engine.stop();
            } catch (Throwable e) {
                // Errors while stopping the engine are ignored.
            }
        }

        this.tunnelActive = false;
        running = false;
        Thread thread = this.tunThread;
        if (thread != null) {
            // Interrupt only signals the worker; there is no join, so the thread may still be
            // running when this method returns.
            thread.interrupt();
        }

        this.tunThread = null;
    }

    /**
     * Stops the tunnel, then charges connected time against the stored balance, clears the start
     * timestamp, broadcasts STOPPED to this package and leaves the foreground.
     */
    public final void shutdown() {
        this.stopTunnel();
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("VpnTime", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long base = prefs.getLong("remaining_seconds", 0L);
        long start = prefs.getLong("active_since_wall_millis", 0L);
        // Deduct the time spent connected from the remaining balance.
        if (start > 0L) {
            // Example: a start 60,000 ms before now and remaining_seconds 45 give activeSeconds 60
            // and a new balance of max(0, 45 - 60) = 0. A clock set backwards gives a negative
            // gap, which max turns into 0 seconds.
            long activeSeconds = Math.max(0L, now - start) / 1000L;
            base = Math.max(0L, base - activeSeconds);
        } else if (base < 0L) {
            base = 0L;
        }

        // Writing 0 as the timestamp closes the session, so a later shutdown deducts nothing more.
        SharedPreferences.Editor editor = prefs.edit().putLong("remaining_seconds", base).putLong("active_since_wall_millis", 0L);
        editor.apply();
        // setPackage limits delivery to receivers inside this app.
        Intent stoppedIntent = (new Intent("com.garvira.vpn.action.STOPPED")).setPackage(this.getPackageName());
        this.sendBroadcast(stoppedIntent);

        try {
            // STOP_FOREGROUND_REMOVE also drops the notification.
            this.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } catch (Throwable e) {
            // Ignored: the service may not be in the foreground.
        }

        try {
            // 1001 is the id given to startForeground, so this removes the VPN notification if it
            // is still posted.
            this.getSystemService(NotificationManager.class).cancel(1001);
        } catch (Throwable e) {
            // Ignored: the notification may already be gone.
        }

        this.stopSelf();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        VpnNativeGuards.INSTANCE.start();
    }

    @Override
    public final void onDestroy() {
        // Destroying the service stops the tunnel and settles the balance even when no STOP action
        // arrived.
        this.shutdown();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action returns START_NOT_STICKY without touching the tunnel.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return Service.START_NOT_STICKY;
        } else {
            startAction: {
                // The hash picks a case and equals confirms it. Any other action, or a string
                // whose hash collides, ends at the START_NOT_STICKY return with nothing changed.
                switch (action.hashCode()) {
                    case -1733495419:
                        if (action.equals("com.garvira.vpn.action.START")) {
                            // Leaving the labeled block skips the not-sticky return and continues
                            // into connection setup.
                            break startAction;
                        }
                        break;
                    case 775365215:
                        if (action.equals("com.garvira.vpn.action.STOP")) {
                            this.shutdown();
                            return Service.START_NOT_STICKY;
                        }
                }

                return Service.START_NOT_STICKY;
            }

            String proxyHost = intent.getStringExtra("host");
            if (proxyHost == null) {
                // A missing required extra returns START_REDELIVER_INTENT before anything is
                // started, so a restart after the process is killed gets the same intent again.
                return Service.START_REDELIVER_INTENT;
            } else {
                // -1 marks a missing port and is rejected by the port <= 0 check after DNS
                // handling.
                int proxyPort = intent.getIntExtra("port", -1);
                String proxyUsername = intent.getStringExtra("user");
                if (proxyUsername == null) {
                    return Service.START_REDELIVER_INTENT;
                } else {
                    String proxyPassword = intent.getStringExtra("password");
                    if (proxyPassword == null) {
                        return Service.START_REDELIVER_INTENT;
                    } else {
                        String bypassHost = intent.getStringExtra("bypass_host");
                        // Defaults to 1400 and is clamped to 1280..1500, so 9000 becomes 1500 and
                        // 576 becomes 1280.
                        int mtu = RangesKt.coerceIn(intent.getIntExtra("mtu", 1400), 1280, 1500);
                        ArrayList<String> rawDnsServers = intent.getStringArrayListExtra("dns_servers");
                        List<String> normalizedDnsServers;
                        if (rawDnsServers != null) {
                            // Keep only IPv4 DNS servers; fall back to the defaults when none remain.
                            ArrayList<String> ipv4Servers = new ArrayList<>();
                            for (String server : rawDnsServers) {
                                boolean isIpv4;
                                try {
                                    // getByName may do a DNS lookup. A name that resolves to IPv4
                                    // is kept as written, while IPv6 literals and names that fail
                                    // are dropped. A list holding only IPv6 entries therefore
                                    // falls back to the defaults.
                                    isIpv4 = InetAddress.getByName(server) instanceof Inet4Address;
                                } catch (Throwable e) {
                                    isIpv4 = false;
                                }

                                if (isIpv4) {
                                    ipv4Servers.add(server);
                                }
                            }

                            normalizedDnsServers = !ipv4Servers.isEmpty() ? ipv4Servers : null;
                            if (normalizedDnsServers == null) {
                                normalizedDnsServers = defaultDnsServers;
                            }
                        } else {
                            normalizedDnsServers = defaultDnsServers;
                        }

                        // Any non-positive port, including the -1 default, returns here before the
                        // notification is posted or the old tunnel is stopped.
                        if (proxyPort <= 0) {
                            return Service.START_REDELIVER_INTENT;
                        } else {
                            // Re-creating a channel with an existing id is allowed, so this can
                            // run on every START.
                            NotificationManager manager = this.getSystemService(NotificationManager.class);
                            // IMPORTANCE_LOW shows the notification without sound.
                            NotificationChannel channel = new NotificationChannel("vpn_connection", "VPN connection", NotificationManager.IMPORTANCE_LOW);
                            manager.createNotificationChannel(channel);
                            NotificationBuilder notificationBuilder = new NotificationBuilder(this, "vpn_connection");
                            notificationBuilder.notification.icon = R.drawable.ic_notification;
                            notificationBuilder.contentTitle = NotificationBuilder.limitLength("Secure VPN connected");
                            notificationBuilder.contentText = NotificationBuilder.limitLength("Routing traffic through " + proxyHost);
                            notificationBuilder.addFlag(Notification.FLAG_ONGOING_EVENT);
                            notificationBuilder.priority = Notification.PRIORITY_LOW;
                            Notification notification = notificationBuilder.build();
                            // The service enters the foreground before stopTunnel and establish
                            // run. It uses id 1001, which shutdown cancels.
                            this.startForeground(1001, notification);
                            this.stopTunnel();
                            VpnService.Builder builder = (new VpnService.Builder()).setSession("Secure VPN").setMtu(mtu).addAddress("10.10.10.2", 24).addRoute("0.0.0.0", 0);

                            for (String server : normalizedDnsServers) {
                                builder.addDnsServer(server);
                            }

                            // The bypass host comes first, then the DNS servers. This list is read
                            // only on API 33 and above.
                            ArrayList<String> routeHosts = new ArrayList<>(CollectionsKt.plus(bypassHost != null ? CollectionsKt.listOf(bypassHost) : CollectionsKt.emptyList(), normalizedDnsServers));
                            // excludeRoute exists from API 33. Older versions instead exempt this
                            // app's own traffic from the VPN.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                ArrayList<String> nonBlankHosts = new ArrayList<>();
                                for (String host : routeHosts) {
                                    if (!StringsKt.isBlank(host)) {
                                        nonBlankHosts.add(host);
                                    }
                                }

                                // Blank entries are removed and duplicates merged before each host
                                // is resolved and excluded, so a bypass host equal to a DNS server
                                // is excluded once.
                                for (String host : CollectionsKt.distinct(nonBlankHosts)) {
                                    try {
                                        builder.excludeRoute(NetUtil.toRoute(InetAddress.getByName(host)));
                                    } catch (Throwable e) {
                                        // Hosts that cannot be resolved are skipped.
                                    }
                                }
                            } else {
                                try {
                                    builder.addDisallowedApplication(this.getPackageName());
                                } catch (Throwable e) {
                                    // Ignored: the app then stays inside the tunnel.
                                }
                            }

                            // On a null descriptor the failure is logged and
                            // START_STICKY_COMPATIBILITY returned. The foreground notification
                            // posted above stays up, and both flags stay false.
                            ParcelFileDescriptor tunFd = builder.establish();
                            if (tunFd == null) {
                                ProxyLogger.log("Unable to establish VPN interface");
                                return Service.START_STICKY_COMPATIBILITY;
                            } else {
                                int fd = tunFd.detachFd();
                                Key engineKey = new Key();
                                engineKey.setMTU(mtu);
                                engineKey.setDevice("fd://" + fd);
                                // The credentials are percent-encoded, so reserved characters in them
                                // keep the URI intact.
                                engineKey.setProxy("socks5://" + Uri.encode(proxyUsername) + ":" + Uri.encode(proxyPassword) + "@" + proxyHost + ":" + proxyPort);
                                engineKey.setLogLevel("info");
                                engineKey.setTCPModerateReceiveBuffer(true);
                                Engine.insert(engineKey);
                                // The flags are set after Engine.insert, so a later stopTunnel
                                // calls Engine.stop for this session.
                                this.tunnelActive = true;
                                running = true;
                                // The worker starts last, and its reference is stored so
                                // stopTunnel can interrupt it.
                                Thread tunnelThread = new Thread(new Tun2SocksTask(2));
                                tunnelThread.setName("secure-vpn-tun2socks");
                                tunnelThread.start();
                                this.tunThread = tunnelThread;
                                return Service.START_REDELIVER_INTENT;
                            }
                        }
                    }
                }
            }
        }
    }
}
