// Stand-in for Capacitor's Android runtime, which Maven Central does not serve: the base class
// the host's bridge loads a plugin through. Only what this plugin calls, plus setContext for the host.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    private Context context;

    /** The host's part: hands the plugin the app's Context before any call. */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Null before setContext, unlike Capacitor's bridge.
     */
    public Context getContext() {
        return context;
    }

    /** Called by the host when the plugin is torn down. */
    protected void handleOnDestroy() {
    }
}
