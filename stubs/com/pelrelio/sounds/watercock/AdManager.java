package com.pelrelio.sounds.watercock;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service, which is not rebuilt here: it shows no ads. The ad area stays
 * empty and hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onRestart() {
    }
}
