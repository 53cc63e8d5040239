// Stand-in for the ad service's banner AdView (com.google.android.gms.ads), which is not served
// here and is not rebuilt: a view that layouts inflate, which takes a request and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad is shown, so the banner takes no height and leaves the screen to the list.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    /**
     * This only stores the request, which the test reads. The library's AdView fetches a banner ad
     * over the network here.
     */
    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }
}
