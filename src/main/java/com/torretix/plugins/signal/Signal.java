/*
 * Logs the given string under the tag "Echo" and returns it unchanged.
 */
package com.torretix.plugins.signal;

import android.util.Log;

public class Signal {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
