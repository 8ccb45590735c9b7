package jp.quatenex.SJLGPPP;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
