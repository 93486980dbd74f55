/*
 * Starts SignalService with the "START" action for every broadcast this receiver gets; the
 * broadcast's own action is only logged.
 */
package com.torretix.plugins.signal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ExecuteActions extends BroadcastReceiver {

    /* Starts the signal service whenever a broadcast is received.
    */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("broadcast", "broadcast receiver");
        Log.i("broadcast", "broadcast action: " + intent.getAction());
        try {
            Intent signalServiceIntent = new Intent(context, SignalService.class);
            signalServiceIntent.setAction("START");
            // Android 8.0 (API 26) and later need startForegroundService to start a service from
            // the background, and older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(signalServiceIntent);
            } else {
                context.startService(signalServiceIntent);
            }
        } catch (Exception error) {
            // Any failure to start is logged and then dropped, so the broadcast still completes
            // normally.
            Log.d("ExecuteActions", "onReceive:error " + error);
        }
    }
}
