// Stand-in for the Google Mobile Ads SDK, which is an ad service and not served here: it
// initialises nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
