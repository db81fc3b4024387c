/*
 * Guesses a robot's IPv4 address on the phone's current Wi-Fi network by making plain TCP
 * connections, so it needs no ping or root. findWifiProviderIp first reads the phone's own address
 * and the default gateway from the active network's link properties, falling back to Wi-Fi DHCP
 * data. It then probes hosts .1 to .30 of the phone's three-octet prefix, adds matching kernel ARP
 * entries, checks the live hosts for ports that accept connections, and ranks the candidates. Each
 * probing stage runs on its own short-lived thread pool and collects results under a lock. When no
 * candidate is found, an exception carries a message saying what was seen.
 */
package com.quavenix.magellan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 从手机当前所连 WiFi 推断机器人 IP。
 * 使用 TCP 连接扫描（无需 ping/root）。
 */
final class RobotDiscovery {

    /**
     * PORT is probed first and is the only port pickDeviceIp uses to break ties between several
     * hosts with open ports.
     */
    static final int PORT = 18789;
    /**
     * Only last octets 1 through this value are probed, and ARP entries outside that range are
     * dropped too, so a device at .31 or above is never returned.
     */
    static final int SCAN_MAX_HOST = 30;
    /**
     * Ports are tried one after another, so a host that answers on none of the five costs up to 5
     * × 400 = 2000 ms.
     */
    static final int PROBE_TIMEOUT_MS = 400;
    /**
     * With at most 30 targets, runConcurrent's min(64, size) gives every host its own thread.
     */
    static final int HOST_PROBE_CONCURRENCY = 64;

    /** 按顺序探测的常见端口；任意一个连接成功或被拒绝即视为主机在线 */
    static final int[] PROBE_PORTS = {PORT, 80, 8080, 443, 22};

    /**
     * ip is the chosen address; reason is a readable note on why it was chosen.
     */
    static class Result {
        final String ip;
        final String reason;

        Result(String ip, String reason) {
            this.ip = ip;
            this.reason = reason;
        }
    }

    /**
     * Either field stays null when neither lookup yields it, and findWifiProviderIp then refuses
     * to scan.
     */
    private static class LanNetwork {
        String myIp;
        String gateway;
    }

    private RobotDiscovery() {
    }

    /**
     * When discovery finds no live host, the port scan is skipped and an empty map reaches
     * pickDeviceIp, which then falls back to the live-host set.
     */
    static Result findWifiProviderIp(Context context) throws Exception {
        LanNetwork lan = getLanNetwork(context);
        if (lan.gateway == null || lan.myIp == null) {
            throw new Exception("未连上 WiFi 或读不到默认路由");
        }

        String prefix = subnetPrefix(lan.myIp);
        Set<String> aliveHosts = discoverAliveHosts(prefix, lan.myIp);
        Map<String, List<Integer>> openMap = aliveHosts.isEmpty()
                ? new HashMap<String, List<Integer>>()
                : scanOpenPorts(new ArrayList<>(aliveHosts));

        return pickDeviceIp(lan.gateway, aliveHosts, openMap);
    }

    /**
     * Never throws, because both lookups swallow their exceptions; the caller checks for null
     * fields instead.
     */
    private static LanNetwork getLanNetwork(Context context) {
        LanNetwork out = new LanNetwork();
        Context app = context.getApplicationContext();

        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    LinkProperties lp = cm.getLinkProperties(network);
                    if (lp != null) {
                        // Takes the first address whose text contains a dot, which skips IPv6
                        // addresses.
                        for (LinkAddress la : lp.getLinkAddresses()) {
                            if (la.getAddress() != null && la.getAddress().getHostAddress() != null
                                    && la.getAddress().getHostAddress().contains(".")) {
                                out.myIp = la.getAddress().getHostAddress();
                                break;
                            }
                        }
                        // Routes are read only on API 29 and later; on older versions the gateway
                        // can come only from the DHCP fallback below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            for (RouteInfo ri : lp.getRoutes()) {
                                if (ri.isDefaultRoute() && ri.getGateway() != null
                                        && ri.getGateway().getHostAddress() != null) {
                                    out.gateway = ri.getGateway().getHostAddress();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Fills only the fields still missing, so values from LinkProperties win over DHCP ones;
        // zeros, as DhcpInfo reports when Wi-Fi is not connected, leave a field null.
        if (out.myIp == null || out.gateway == null) {
            try {
                WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    DhcpInfo dhcp = wm.getDhcpInfo();
                    if (dhcp != null) {
                        if (out.myIp == null && dhcp.ipAddress != 0) {
                            out.myIp = intToIp(dhcp.ipAddress);
                        }
                        if (out.gateway == null && dhcp.gateway != 0) {
                            out.gateway = intToIp(dhcp.gateway);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private static String intToIp(int ip) {
        return String.format(Locale.US, "%d.%d.%d.%d",
                (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    private static String subnetPrefix(String myIp) {
        String[] parts = myIp.split("\\.");
        if (parts.length != 4) {
            return myIp + ".";
        }
        return parts[0] + "." + parts[1] + "." + parts[2] + ".";
    }

    /**
     * A refused connection (ConnectException) counts as up because something on that address
     * answered; timeouts and other I/O errors count as down.
     */
    private static boolean probeHostUp(String host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            return true;
        } catch (ConnectException e) {
            // 连接被拒绝说明主机在线
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Stops at the first port that counts as up, in PROBE_PORTS order.
     */
    private static boolean probeHostAnyPort(String host) {
        for (int port : PROBE_PORTS) {
            if (probeHostUp(host, port)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty set if the ARP table cannot be read. Prefix "192.168.1." becomes subnet
     * "192.168.1", and only entries starting with "192.168.1." are kept.
     */
    private static Set<String> getArpHostsOnSubnet(String prefix, String selfIp) {
        Set<String> hosts = new HashSet<>();
        String subnet = prefix.substring(0, prefix.length() - 1);
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            // The first line is the column header.
            br.readLine();
            while ((line = br.readLine()) != null) {
                String[] fields = line.split("\\s+");
                if (fields.length > 0) {
                    String ip = fields[0];
                    if (ip.startsWith(subnet + ".") && !ip.equals(selfIp)) {
                        hosts.add(ip);
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return hosts;
    }

    /**
     * Hosts found by probing and hosts found in ARP are merged in one set, so an address found
     * both ways is kept once.
     */
    private static Set<String> discoverAliveHosts(String prefix, String myIp) throws Exception {
        Set<String> alive = new HashSet<>();
        List<String> targets = new ArrayList<>();
        for (int last = 1; last <= SCAN_MAX_HOST; last++) {
            String addr = prefix + last;
            // Excludes the phone itself so it can never be picked as the robot.
            if (!addr.equals(myIp)) {
                targets.add(addr);
            }
        }

        runConcurrent(targets, HOST_PROBE_CONCURRENCY, ip -> {
            if (probeHostAnyPort(ip)) {
                synchronized (alive) {
                    alive.add(ip);
                }
            }
        });

        // 补充 ARP 表中同网段、且在扫描范围内的主机
        for (String ip : getArpHostsOnSubnet(prefix, myIp)) {
            try {
                // Entries whose last part is not a number are skipped.
                int lastOctet = Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));
                if (lastOctet >= 1 && lastOctet <= SCAN_MAX_HOST) {
                    alive.add(ip);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return alive;
    }

    /**
     * Unlike discovery, a refused connection counts as closed here. Hosts with no accepted port
     * are left out of the map, which is what lets pickDeviceIp fall back to the live-host set.
     */
    private static Map<String, List<Integer>> scanOpenPorts(List<String> hosts) throws Exception {
        Map<String, List<Integer>> result = new HashMap<>();
        runConcurrent(hosts, HOST_PROBE_CONCURRENCY, ip -> {
            List<Integer> openPorts = new ArrayList<>();
            for (int port : PROBE_PORTS) {
                if (probePortOpen(ip, port)) {
                    openPorts.add(port);
                }
            }
            if (!openPorts.isEmpty()) {
                synchronized (result) {
                    result.put(ip, openPorts);
                }
            }
        });
        return result;
    }

    private static boolean probePortOpen(String host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Lets tasks throw checked exceptions; they come back wrapped from Future.get.
     */
    private interface HostTask {
        void run(String host) throws Exception;
    }

    /**
     * The early return matters because newFixedThreadPool rejects a thread count of zero. A task
     * failure or timeout stops the wait, and shutdownNow then interrupts the remaining tasks.
     */
    private static void runConcurrent(List<String> hosts, int concurrency, HostTask task) throws Exception {
        if (hosts.isEmpty()) {
            return;
        }
        int threads = Math.min(concurrency, hosts.size());
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            List<Future<Void>> futures = new ArrayList<>();
            for (String host : hosts) {
                futures.add(pool.submit(() -> {
                    task.run(host);
                    return null;
                }));
            }
            for (Future<Void> future : futures) {
                // The 120-second limit applies to each future separately, in submission order, not
                // to the batch as a whole.
                future.get(120, TimeUnit.SECONDS);
            }
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * With no hosts that have open ports, it picks the lowest live host that is not the gateway.
     * With two or more such hosts, e.g. gateway .1 plus .5 and .9 all with only port 80 open, it
     * picks .5; if both .5 and .9 had PORT open, the tie rule also fails and .5 is picked.
     */
    private static Result pickDeviceIp(String gateway, Set<String> aliveHosts, Map<String, List<Integer>> openMap) {
        List<String> hosts = new ArrayList<>(openMap.keySet());
        Collections.sort(hosts, ipComparator());

        // A lone host with an open port wins even if it is the gateway.
        if (hosts.size() == 1) {
            String ip = hosts.get(0);
            return new Result(ip, ip + " 有端口开放：" + openMap.get(ip));
        }

        if (hosts.size() > 1) {
            List<String> with18789 = new ArrayList<>();
            for (String h : hosts) {
                List<Integer> ports = openMap.get(h);
                if (ports != null && ports.contains(PORT)) {
                    with18789.add(h);
                }
            }
            List<String> nonGateway = new ArrayList<>();
            for (String h : hosts) {
                if (!h.equals(gateway)) {
                    nonGateway.add(h);
                }
            }
            // Takes the single host with PORT open; otherwise the lowest non-gateway host;
            // otherwise the lowest host overall.
            String chosen =
                    with18789.size() == 1
                            ? with18789.get(0)
                            : !nonGateway.isEmpty() ? nonGateway.get(0) : hosts.get(0);
            return new Result(chosen, "多台有服务，取 " + chosen);
        }

        List<String> sortedAlive = new ArrayList<>(aliveHosts);
        Collections.sort(sortedAlive, ipComparator());
        List<String> nonGatewayAlive = new ArrayList<>();
        for (String ip : sortedAlive) {
            if (!ip.equals(gateway)) {
                nonGatewayAlive.add(ip);
            }
        }
        if (nonGatewayAlive.size() == 1) {
            return new Result(nonGatewayAlive.get(0), "除网关外仅 " + nonGatewayAlive.get(0) + " 在线");
        }
        if (nonGatewayAlive.size() > 1) {
            return new Result(nonGatewayAlive.get(0), "多台非网关主机，取第一台");
        }
        // The only live host was the gateway; the final throw covers no live host at all.
        if (sortedAlive.contains(gateway)) {
            throw new RuntimeException(
                    "仅检测到网关 " + gateway + "，未发现机器人设备；请手动设置机器人 IP（如 172.16.12.82）");
        }
        throw new RuntimeException("未发现同网段其它设备，请确认已连接该 WiFi");
    }

    private static Comparator<String> ipComparator() {
        return (a, b) -> {
            String[] pa = a.split("\\.");
            String[] pb = b.split("\\.");
            for (int i = 0; i < 4; i++) {
                int na = Integer.parseInt(pa[i]);
                int nb = Integer.parseInt(pb[i]);
                if (na != nb) {
                    return Integer.compare(na, nb);
                }
            }
            return 0;
        };
    }
}
