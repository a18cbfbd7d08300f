/*
 * Stand-in for the push notification service that the app registers with. It hands out a
 * registration id for this install and takes it back; no message is ever delivered.
 */
package com.dravatix.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushClient {

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("push_service", Context.MODE_PRIVATE);
    }

    /** The install's registration id for this sender, made on the first call. */
    public static synchronized String register(Context context, String senderId) {
        String id = store(context).getString("id", "");
        if (id.length() == 0) {
            id = senderId + ":" + UUID.randomUUID();
            store(context).edit().putString("id", id).commit();
        }
        return id;
    }

    public static synchronized void unregister(Context context) {
        store(context).edit().remove("id").commit();
    }
}
