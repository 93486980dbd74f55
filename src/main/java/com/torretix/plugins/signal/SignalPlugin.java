/*
 * A Capacitor plugin named "Signal" through which the web layer drives SignalService and stores
 * its settings. startService, setAppState, connectSignalR and disconnectSignalR each send
 * SignalService an intent with an action string: START, APP_ACTIVE or APP_INACTIVE,
 * CONNECT_SIGNALR with token and ermis extras, or DISCONNECT_SIGNALR. That intent goes through a
 * foreground start on API 26 and later, or a plain start before that, so the service is created if
 * it is not yet running. configure writes message-type titles, sound paths and a run mode code to
 * SharedPreferences. getServiceStatus reads a static flag kept by SignalService, and echo passes a
 * value through Signal.
 */
package com.torretix.plugins.signal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "Signal")
public class SignalPlugin extends Plugin {

    private Signal implementation = new Signal();

    @Override
    public void load() {
        super.load();
    }

    @PluginMethod()
    public void startService(PluginCall call) {
        Context context = this.bridge.getActivity().getApplicationContext();
        Intent signalServiceIntent = new Intent(context, SignalService.class);
        signalServiceIntent.setAction("START");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(signalServiceIntent);
        } else {
            context.startService(signalServiceIntent);
        }

        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    @PluginMethod()
    public void getServiceStatus(PluginCall call) {
        // The static field is read directly, so the answer is whatever SignalService last set in
        // this process.
        boolean isServiceRunningInForeground = SignalService.isServiceRunningInForeground;

        JSObject ret = new JSObject();
        ret.put("isServiceRunning", isServiceRunningInForeground);
        call.resolve(ret);
    }

    @PluginMethod()
    public void setAppState(PluginCall call) {
        // isActive is required: a missing value comes back as a null Boolean, and unboxing that
        // into a boolean throws.
        boolean isActive = call.getBoolean("isActive");

        Context context = this.bridge.getActivity().getApplicationContext();
        Intent signalServiceIntent = new Intent(context, SignalService.class);

        // Only the action differs between the two states; no extras are sent.
        if(isActive)
            signalServiceIntent.setAction("APP_ACTIVE");
        else
            signalServiceIntent.setAction("APP_INACTIVE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(signalServiceIntent);
        } else {
            context.startService(signalServiceIntent);
        }

        call.resolve();
    }

    @PluginMethod()
    public void connectSignalR(PluginCall call) {
        // Both values are forwarded as extras without checks, and either is null if the caller
        // left it out.
        String token = call.getString("token");
        String ermis = call.getString("ermis");

        Context context = this.bridge.getActivity().getApplicationContext();
        Intent signalServiceIntent = new Intent(context, SignalService.class);
        signalServiceIntent.putExtra("token", token);
        signalServiceIntent.putExtra("ermis", ermis);
        signalServiceIntent.setAction("CONNECT_SIGNALR");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(signalServiceIntent);
        } else {
            context.startService(signalServiceIntent);
        }

        // Resolves once the intent is handed off, before any connection exists.
        call.resolve();
    }

    @PluginMethod()
    public void disconnectSignalR(PluginCall call) {

        Context context = this.bridge.getActivity().getApplicationContext();
        Intent signalServiceIntent = new Intent(context, SignalService.class);
        signalServiceIntent.setAction("DISCONNECT_SIGNALR");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(signalServiceIntent);
        } else {
            context.startService(signalServiceIntent);
        }

        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    @PluginMethod()
    public void configure(PluginCall call) throws JSONException {
        // The empty default marks a section as omitted, which leaves that preferences file
        // untouched.
        String messageTypesJson = call.getString("messageTypes", "");
        String soundsJson = call.getString("sounds", "");

        // Defaults to "Normal" when not given, and is stored even when both lists are omitted.
        String runModeCode = call.getString("runModeCode", "Normal");

        SharedPreferences.Editor messageTypesEditor = null;
        SharedPreferences.Editor soundsEditor = null;
        try {
            if(!messageTypesJson.equals("")) {
                // Mode 0 is MODE_PRIVATE. Each entry maps its TAG to its Title, so a repeated TAG
                // keeps the last Title read.
                SharedPreferences messageTypesSettings = this.bridge.getActivity().getSharedPreferences("MessageTypes", 0);
                // A malformed array or an entry missing a key rejects the call before anything is
                // stored, since the entries are applied only after every section has been read.
                JSONArray messageTypesArray = new JSONArray(messageTypesJson);
                messageTypesEditor = messageTypesSettings.edit();
                for (int i = 0; i < messageTypesArray.length(); i++) {
                    JSONObject messageTypeJson = messageTypesArray.getJSONObject(i);
                    String tag = messageTypeJson.getString("TAG");
                    String title = messageTypeJson.getString("Title");
                    messageTypesEditor.putString(tag, title);
                }
            }

            Log.d("sounds", soundsJson);
            if(!soundsJson.equals("")) {
                SharedPreferences soundsSettings = this.bridge.getActivity().getSharedPreferences("Sounds", 0);
                JSONArray soundsJsonArray = new JSONArray(soundsJson);
                // Sound entries use the keys "Tag" and "Path", spelled differently from the
                // message types' "TAG"; a repeated Tag keeps the last Path.
                soundsEditor = soundsSettings.edit();
                for (int i = 0; i < soundsJsonArray.length(); i++) {
                    JSONObject soundJson = soundsJsonArray.getJSONObject(i);
                    String tag = soundJson.getString("Tag");
                    String path = soundJson.getString("Path");
                    soundsEditor.putString(tag, path);
                    // This logs the value that will be stored.
                    Log.d("sounds configuration", tag + " - " + path);
                }
            }
        } catch (JSONException e) {
            call.reject(e.getMessage(), e);
            return;
        }

        // apply() saves in the background and only adds or replaces keys, so entries stored by
        // earlier calls that are not listed now stay in place.
        if (messageTypesEditor != null) messageTypesEditor.apply();
        if (soundsEditor != null) soundsEditor.apply();

        // Store the run mode code in the application-wide settings
        Context context = this.bridge.getActivity().getApplicationContext();
        // The run mode is kept under key "code". Because apply updates the in-memory copy at once,
        // the read-back in the second log line already shows the new value.
        SharedPreferences globalSettings = context.getSharedPreferences("RunMode", 0);
        globalSettings.edit().putString("code", runModeCode).apply();

        Log.d("Update configuration", "Run Mode Code changed: " + runModeCode);
        Log.d("Update configuration", "Run Mode Code changed: " + globalSettings.getString("code", ""));

        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    @PluginMethod()
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        // The value comes back under the same key after Signal.echo logs it.
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }
}
