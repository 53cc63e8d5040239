// Stand-in for the ad service's AdListener (com.google.android.gms.ads), which is not served here
// and is not rebuilt: the app overrides onAdLoaded, called by the stand-in InterstitialAd.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
