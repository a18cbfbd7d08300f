/*
 * Stand-in for the Facebook library: a session kept in preferences (see SnsHandler).
 */
package com.dravatix.sns;

import android.content.Context;

public class FacebookHandler extends SnsHandler {

    private FacebookHandler(Context context) {
        super(context, "facebook");
    }

    public static FacebookHandler getInstance(Context context) {
        return new FacebookHandler(context);
    }
}
