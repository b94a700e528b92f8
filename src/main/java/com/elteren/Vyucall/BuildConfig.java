package com.elteren.Vyucall;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
