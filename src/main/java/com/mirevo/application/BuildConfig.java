package com.mirevo.application;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
