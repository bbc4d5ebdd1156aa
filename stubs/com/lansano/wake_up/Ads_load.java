/*
 * Both ad methods return without effect.
 */
package com.lansano.wake_up;

import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service, which is not part of this project: it shows no ad, so the
 * banner slot stays empty and asking for the interstitial lets the app go on at once.
 */
public class Ads_load {

    public static void show_banner(LinearLayout banner_container) {
    }

    public static void show_interstitial() {
    }
}
