package au.net.jalrimex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
