package com.quavenix.magellan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;

import com.getcapacitor.PluginCall;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part for one call of {@code RobotDiscovery.discover()} from the web
 * app, on the phone's Wi-Fi given as -Dwifi.ip= and -Dwifi.gateway= (no Wi-Fi when absent), and
 * prints what the web app gets. Run under Robolectric, outside the default test run:
 * {@code mvn -q test -Dtest=RobotDiscoveryExample -Dwifi.ip=127.0.0.100 -Dwifi.gateway=127.0.0.1}
 */
@RunWith(RobolectricTestRunner.class)
public class RobotDiscoveryExample {

    @Test
    public void discover() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String ip = System.getProperty("wifi.ip");
        // Without -Dwifi.ip the link stays as Robolectric gives it, which the plugin rejects as no
        // Wi-Fi.
        if (ip != null) {
            setWifi(context, ip, System.getProperty("wifi.gateway"));
        }

        RobotDiscoveryPlugin plugin = new RobotDiscoveryPlugin();
        plugin.setContext(context);
        PluginCall call = new PluginCall();
        plugin.discover(call);
        // The result of await is not checked: if three minutes pass unsettled, both getters give
        // null and this prints "rejected: null".
        call.await(3, TimeUnit.MINUTES);
        System.out.println(call.getResolved() != null
                ? "resolved: " + call.getResolved()
                : "rejected: " + call.getRejectMessage());
        // Shuts the plugin's worker down; after this discover throws RejectedExecutionException.
        plugin.handleOnDestroy();
    }

    /** Sets the active network's LinkProperties as the phone reports them on Wi-Fi. */
    static void setWifi(Context context, String ip, String gateway) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName(ip), 24));
        if (gateway != null) {
            // A RouteInfo built from a gateway alone is a default route; without one the plugin
            // sees no Wi-Fi.
            lp.addRoute(new RouteInfo(InetAddress.getByName(gateway)));
        }
        // Replaces the active network's properties, so this must run before discover reads them.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }
}
