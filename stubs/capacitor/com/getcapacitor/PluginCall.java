// Stand-in for the Capacitor host (com.getcapacitor): one call from JavaScript. The host passes the
// call's data in and reads back what the plug-in resolved (getResult stays null until then) or the
// message it rejected the call with (getRejection).
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String rejection;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
    }

    public JSObject getResult() {
        return result;
    }

    public void reject(String msg, Exception ex) {
        rejection = msg;
    }

    public String getRejection() {
        return rejection;
    }
}
