package com.torlania.maaLuxmi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
