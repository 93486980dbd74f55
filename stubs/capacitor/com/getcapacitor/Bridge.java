// Stand-in for the Capacitor host (com.getcapacitor): not the real Capacitor, only what the
// torretix plug-in calls. The host program hands each plug-in the activity it runs in.
package com.getcapacitor;

import android.app.Activity;

public class Bridge {

    private final Activity activity;

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
