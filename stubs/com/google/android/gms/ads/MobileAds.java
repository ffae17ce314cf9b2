// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt; the served SDK needs Google Play
// services and Google's servers): nothing to initialise.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
