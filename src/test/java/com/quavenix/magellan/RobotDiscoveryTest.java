package com.quavenix.magellan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that discovery rests on, on the loopback LAN: every 127.0.0.x refuses a connection,
 * so all of .1 to .30 count as alive, and a host's open ports are the listeners a test binds.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotDiscoveryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static ServerSocket listen(String ip, int port) throws IOException {
        // Backlog 50. Binds one loopback address only, so a port open on .7 stays closed on .9.
        return new ServerSocket(port, 50, InetAddress.getByName(ip));
    }

    @Test
    public void severalHostsWithOpenPorts() throws Exception {
        RobotDiscoveryExample.setWifi(context, "127.0.0.100", "127.0.0.1");
        try (ServerSocket a = listen("127.0.0.3", 80); ServerSocket b = listen("127.0.0.5", 8080);
                ServerSocket robot = listen("127.0.0.9", 18789)) {
            // Three hosts have open ports; the one on 18789 wins over lower addresses with other
            // ports.
            RobotDiscovery.Result result = RobotDiscovery.findWifiProviderIp(context);
            assertEquals("the only one on 18789", "127.0.0.9", result.ip);
            assertEquals("多台有服务，取 127.0.0.9", result.reason);
        }
        // None on 18789: the lowest by number, .2 before .10, and never the gateway.
        try (ServerSocket gateway = listen("127.0.0.1", 8080); ServerSocket a = listen("127.0.0.10", 8080);
                ServerSocket b = listen("127.0.0.2", 80)) {
            // The first block's listeners are closed by now, so only these three count.
            assertEquals("127.0.0.2", RobotDiscovery.findWifiProviderIp(context).ip);
        }
    }

    @Test
    public void noOpenPortTakesTheLowestAliveHostBesideTheGateway() throws Exception {
        RobotDiscoveryExample.setWifi(context, "127.0.0.100", "127.0.0.1");
        // No listeners: every address refuses and counts as alive, .1 is skipped as the gateway,
        // so .2 is the lowest.
        RobotDiscovery.Result result = RobotDiscovery.findWifiProviderIp(context);
        assertEquals("127.0.0.2", result.ip);
        assertEquals("多台非网关主机，取第一台", result.reason);
    }

    @Test
    public void withoutLinkPropertiesDhcpInfoGivesTheLanWithTheLowByteFirst() throws Exception {
        // 127.1.0.127 and gateway 127.1.0.1, first octet in the low byte; read the other way round
        // the phone would stand at 127.0.1.127, still on loopback, and the robot would be missed.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x7F00017F;
        dhcp.gateway = 0x0100017F;
        // setWifi is not called, so the link has no properties and discovery must use DhcpInfo.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        try (ServerSocket robot = listen("127.1.0.7", 18789)) {
            assertEquals("127.1.0.7", RobotDiscovery.findWifiProviderIp(context).ip);
        }
    }
}
