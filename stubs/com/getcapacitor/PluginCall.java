// Stand-in for Capacitor's Android runtime, which Maven Central does not serve: one call from the
// web app. It keeps what the plugin resolved or rejected so that the caller can wait for it and
// read it, as Capacitor hands it to the web app's promise.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {

    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile JSObject resolved;
    private volatile String rejectMessage;

    public void resolve(JSObject data) {
        resolved = data;
        settled.countDown();
    }

    /**
     * Drops e; Capacitor passes it on with the rejection.
     */
    public void reject(String msg, Exception e) {
        rejectMessage = msg;
        settled.countDown();
    }

    /** Waits until the call is resolved or rejected; false when the time runs out first. */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return settled.await(timeout, unit);
    }

    /** What the call resolved with, or null. */
    public JSObject getResolved() {
        return resolved;
    }

    /** The message the call was rejected with, or null. */
    public String getRejectMessage() {
        return rejectMessage;
    }
}
