// Stand-in for AdMob, which no registry here serves and which is not rebuilt: see README.
// It shows no ads; each ad request is written to the log under the tag "Ads".
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
