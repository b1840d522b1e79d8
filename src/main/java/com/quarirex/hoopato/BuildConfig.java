package com.quarirex.hoopato;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
