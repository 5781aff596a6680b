package com.braridor.adblockbrowser;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
