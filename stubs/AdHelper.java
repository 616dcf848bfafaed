package com.norbelix.Houceine_Eljassmi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this app does not include: it shows no ad. A screen's ad
 * space stays empty and hidden, and reset() only makes the screen ask for its ad again when it
 * next resumes, as the real service would reload its ad.
 */
final class AdHelper {

    private static boolean reloadDue;

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        reloadDue = false;
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void reset() {
        reloadDue = true;
    }

    static boolean isReloadDue() {
        return reloadDue;
    }
}
