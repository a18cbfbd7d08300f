/*
 * Stand-in for the ad network's view. It takes the place of the banner in the layouts and of the
 * loading ad, and shows no ad.
 */
package com.dravatix.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, String issueId, String slotId) {
        super(context);
    }

    /** With no ad to show, the banner takes no height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    /** Shows the loading ad; the stand-in has none, so nothing is shown. */
    public boolean showLoadingAD() {
        return false;
    }
}
