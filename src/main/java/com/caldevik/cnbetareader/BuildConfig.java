package com.caldevik.cnbetareader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
