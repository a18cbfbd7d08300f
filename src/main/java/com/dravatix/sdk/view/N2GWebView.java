package com.dravatix.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that the viewer shows an issue's pages in. passHorizontalTouchEvent is set by the
 * app's configuration.
 */
public class N2GWebView extends WebView {

    public static boolean passHorizontalTouchEvent = false;

    public N2GWebView(Context context) {
        super(context);
    }

    public N2GWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
