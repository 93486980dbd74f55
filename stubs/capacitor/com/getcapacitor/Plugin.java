// Stand-in for the Capacitor host (com.getcapacitor): not the real Capacitor, only what the
// torretix plug-in calls. The host creates the plug-in, hands it the bridge, then calls load().
package com.getcapacitor;

public class Plugin {

    protected Bridge bridge;

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {
    }
}
