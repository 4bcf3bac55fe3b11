package com.getcapacitor;

/**
 * Stand-in for Capacitor's runtime: one JavaScript call, with its options, that the plugin resolves
 * or rejects. The host reads how it settled.
 */
public class PluginCall {

    private final JSObject data;
    private JSObject resolved;
    private String rejected;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public void resolve(JSObject ret) {
        resolved = ret;
    }

    public void reject(String message) {
        rejected = message;
    }

    public JSObject getResolved() {
        return resolved;
    }

    public String getRejected() {
        return rejected;
    }
}
