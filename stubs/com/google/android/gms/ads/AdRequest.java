// Stand-in for the ad service's AdRequest (com.google.android.gms.ads), which is not served here
// and is not rebuilt: a request carries nothing and reaches no network.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
