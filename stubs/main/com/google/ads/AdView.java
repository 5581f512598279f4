// Stand-in for the old ad SDK's com.google.ads.AdView: a plain RelativeLayout showing the word
// "Advertisement" in place of a banner. loadAd loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        TextView placeholder = new TextView(activity);
        placeholder.setText("Advertisement");
        placeholder.setGravity(Gravity.CENTER);
        addView(placeholder, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadAd(AdRequest request) {
    }
}
