package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

import org.litepal.LitePalApplication;

/**
 * Stand-in for the Appodeal ads SDK: shows no ad, sends nothing; for tests it records per
 * Application which types were initialised and asked to show (hide clears).
 */
public class Appodeal {

    public static final int INTERSTITIAL = 1;
    public static final int BANNER_BOTTOM = 2;

    private static Context owner;
    private static int initialized;
    private static int shown;

    public static void initialize(Activity activity, String appKey, int adTypes) {
        initialized = record(initialized) | adTypes;
    }

    public static void disableNetwork(Context context, String network) {
    }

    /**
     * Shows nothing and always returns false, unlike the Appodeal SDK, which displays a loaded ad.
     */
    public static boolean show(Activity activity, int adTypes) {
        shown = record(shown) | adTypes;
        return false;
    }

    public static void hide(Activity activity, int adTypes) {
        shown = record(shown) & ~adTypes;
    }

    public static boolean isInitialized(int adType) {
        return (record(initialized) & adType) != 0;
    }

    public static boolean isShown(int adType) {
        return (record(shown) & adType) != 0;
    }

    /** A new Application (a new test) starts with nothing recorded. */
    private static synchronized int record(int bits) {
        if (owner != LitePalApplication.getContext()) {
            owner = LitePalApplication.getContext();
            initialized = 0;
            shown = 0;
            return 0;
        }
        return bits;
    }
}
