package com.RalteZa.suarajangkrikmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. No ads are requested or shown: each call leaves the screen as it
 * is, so the screens that hand their ad layout over still run.
 */
public final class AdManager {
    private AdManager() {
    }

    static void initialize() {
    }

    static void setup(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
