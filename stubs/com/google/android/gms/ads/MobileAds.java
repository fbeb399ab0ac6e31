// Stand-in for AdMob, which no registry here serves and which is not rebuilt: see README.
// It shows no ads; each ad request is written to the log under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
