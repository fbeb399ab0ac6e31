// Stand-in for AdMob, which no registry here serves and which is not rebuilt: see README.
// It shows no ads; each ad request is written to the log under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial ad requested for " + adUnitId);
    }

    public void setAdListener(AdListener listener) {
    }

    // No ad is ever served here, so none is loaded to show.
    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i("Ads", "interstitial ad shown for " + adUnitId);
    }
}
