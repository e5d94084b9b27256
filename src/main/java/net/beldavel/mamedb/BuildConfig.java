package net.beldavel.mamedb;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
