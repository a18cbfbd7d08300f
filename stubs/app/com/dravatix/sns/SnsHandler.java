/*
 * Stand-in for the Facebook and Twitter sign-in and posting libraries. A session is a flag kept in
 * preferences and a post is recorded there; nothing leaves the machine.
 */
package com.dravatix.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SnsHandler {

    public static String FACEBOOK_APP_ID = "";
    public static String TWITTER_CONSUMER_KEY = "";
    public static String TWITTER_CONSUMER_SECRET = "";
    public static String TWITPIC_API_KEY = "";

    public interface SnsListener {
        void onComplete(boolean success);
    }

    private final Context context;
    private final String service;

    protected SnsHandler(Context context, String service) {
        this.context = context.getApplicationContext();
        this.service = service;
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("sns_" + service, Context.MODE_PRIVATE);
    }

    private static void tell(SnsListener listener, boolean success) {
        if (listener != null) {
            listener.onComplete(success);
        }
    }

    public boolean isLogged() {
        return store().getBoolean("logged", false);
    }

    public void login(Activity activity, SnsListener listener) {
        store().edit().putBoolean("logged", true).commit();
        tell(listener, true);
    }

    public void logout(Context context, SnsListener listener) {
        store().edit().putBoolean("logged", false).commit();
        tell(listener, true);
    }

    /** Posts the message with the image file; fails when signed out or the message is empty. */
    public void post(String message, String filePath, SnsListener listener) {
        boolean ok = isLogged() && message != null && message.trim().length() > 0;
        if (ok) {
            store().edit().putString("last_post", message + "\n" + filePath).commit();
        }
        tell(listener, ok);
    }
}
