// Stand-in for AdMob, which no registry here serves and which is not rebuilt: see README.
// It shows no ads; each ad request is written to the log under the tag "Ads".
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
