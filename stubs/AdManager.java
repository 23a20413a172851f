// Stand-in for the ad network: the app's ad calls run, and the ad layout stays empty.
package com.bribera.nadadering.arenaofvalor;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
