package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Capacitor's runtime: the base class of a plugin. Capacitor's bridge hands the plugin
 * its context and activity; here the host does that through setHost.
 */
public class Plugin {

    private Context context;
    private Activity activity;

    public void setHost(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void load() {}

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }
}
