/*
 * Runs the plugin's discover call end to end under Robolectric. Each test sets the phone's Wi-Fi
 * link on loopback addresses, binds listeners to stand for hosts with open ports, then waits on a
 * PluginCall and checks what it resolved or rejected. The shared helper gives the plugin the
 * application Context before each call, since discovery reads the Wi-Fi state through it. The last
 * test destroys the plugin first and expects discover to throw RejectedExecutionException.
 */
package com.quavenix.magellan;

import static com.quavenix.magellan.RobotDiscoveryTest.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.getcapacitor.PluginCall;

import java.net.ServerSocket;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plugin's jobs, joined as the example joins them, on the loopback LAN. */
@RunWith(RobolectricTestRunner.class)
public class RobotDiscoveryPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RobotDiscoveryPlugin plugin = new RobotDiscoveryPlugin();

    private PluginCall discover() throws InterruptedException {
        plugin.setContext(context);
        PluginCall call = new PluginCall();
        plugin.discover(call);
        // await returns false when the time runs out, so a discovery that never settles fails here
        // instead of leaving both results null.
        assertTrue(call.await(2, TimeUnit.MINUTES));
        return call;
    }

    @Test
    public void discoverResolvesTheOneHostWithOpenPortsAndNamesThem() throws Exception {
        RobotDiscoveryExample.setWifi(context, "127.0.0.100", "127.0.0.1");
        try (ServerSocket robot = listen("127.0.0.7", 18789); ServerSocket web = listen("127.0.0.7", 8080)) {
            PluginCall call = discover();
            assertEquals("127.0.0.7", call.getResolved().getString("ip"));
            // The reason lists the open ports in the order 18789, then 8080.
            assertEquals("127.0.0.7 有端口开放：[18789, 8080]", call.getResolved().getString("reason"));
        }
    }

    @Test
    public void discoverRejectsWithoutWifi() throws Exception {
        // No setWifi has run yet, so the active network carries no address or route and discover
        // has to reject.
        PluginCall call = discover();
        assertNull(call.getResolved());
        assertEquals("未连上 WiFi 或读不到默认路由", call.getRejectMessage());

        // Wi-Fi off: DhcpInfo holds zeros, and the link has an address but no default route.
        RobotDiscoveryExample.setWifi(context, "127.0.0.100", null);
        // A zeroed DhcpInfo leaves the fallback with no usable address, so neither source yields a
        // LAN.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        assertEquals("未连上 WiFi 或读不到默认路由", discover().getRejectMessage());
    }

    @Test
    public void destroyShutsTheWorkerDown() {
        plugin.handleOnDestroy();
        assertThrows(RejectedExecutionException.class, () -> plugin.discover(new PluginCall()));
    }
}
