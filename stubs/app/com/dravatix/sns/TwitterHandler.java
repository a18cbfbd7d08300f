/*
 * Stand-in for the Twitter library: a session kept in preferences (see SnsHandler).
 */
package com.dravatix.sns;

import android.content.Context;

public class TwitterHandler extends SnsHandler {

    private TwitterHandler(Context context) {
        super(context, "twitter");
    }

    public static TwitterHandler getInstance(Context context) {
        return new TwitterHandler(context);
    }
}
