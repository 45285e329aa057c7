package com.solbelor.sidekick;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
