package com.dorlerel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
