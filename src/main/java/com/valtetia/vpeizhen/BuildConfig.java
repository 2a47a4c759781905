package com.valtetia.vpeizhen;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
