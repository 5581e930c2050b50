package com.prinero.ursus.devita.eng.free;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
