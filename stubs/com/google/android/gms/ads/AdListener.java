// Stand-in for the Google Mobile Ads SDK's AdListener: the stand-in never fails to load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
