package com.tordenor.nct127chainmvsong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service: it loads no ad, so the screen's ad container stays hidden.
 */
public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** A real ad service resumes its ad here; there is none. */
    public static void resume() {
    }
}
