package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Capacitor's runtime: marks a method that JavaScript calls by its name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
