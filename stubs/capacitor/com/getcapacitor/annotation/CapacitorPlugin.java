package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Capacitor's runtime: names the plugin for the JavaScript side. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
}
