package com.eltelor.MLPegWorldENTERPRISE;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
