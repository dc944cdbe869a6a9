/*
 * Stand-in for the ad service's client: no ad network is reached and no ad is ever ready, so the
 * screens behave as they do without ads.
 */
package com.dexati.adclient;

import android.app.Activity;
import android.app.Application;

public class AdManager {

    public static void init(Application application) {
    }

    public static boolean isExitAdReady(Application application) {
        return false;
    }

    public static void showExitAd(Activity activity) {
    }

    public static boolean isInterstitialReady(Application application) {
        return false;
    }

    public static void showInterstitial() {
    }
}
