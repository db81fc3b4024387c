/*
 * Exposes discovery to the Capacitor web layer as a discover call, which runs the blocking scan on
 * a background thread and resolves with ip and reason, or rejects with the exception's message.
 */
package com.quavenix.magellan;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "RobotDiscovery")
public class RobotDiscoveryPlugin extends Plugin {

    /**
     * A single thread makes overlapping discover calls queue and run one at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void discover(PluginCall call) {
        executor.execute(() -> {
            try {
                RobotDiscovery.Result result = RobotDiscovery.findWifiProviderIp(getContext());
                JSObject ret = new JSObject();
                ret.put("ip", result.ip);
                ret.put("reason", result.reason);
                call.resolve(ret);
            } catch (Exception e) {
                // Falls back to a fixed message when the exception has none.
                String msg = e.getMessage() != null ? e.getMessage() : "发现设备失败";
                call.reject(msg, e);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts a scan still in progress when the plugin is destroyed.
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
