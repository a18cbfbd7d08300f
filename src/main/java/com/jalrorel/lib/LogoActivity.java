package com.jalrorel.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.library.windowmanager.StoreActivity;
import com.jalrorel.arena.R;

/**
 * The launcher: while the logo shows, the newest app version and the first page of issues are
 * fetched; then the store opens. Without a network the store opens on what the database holds.
 */
public class LogoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo_activity);

        new Thread() {
            public void run() {
                if (NetworkStatusChecker.me().isEnabledNetwork(getApplicationContext())) {
                    String newest = JSONParser.me().parseAppInfo(new RequestSender().sendRequest(XMLMaker.me().RequestAppInfo()));
                    if (newest.length() > 0) {
                        DEFINE.DEF_NEWEST_APP_VERSION_NAME = newest;
                    }
                    IssueHandler.me().setPageCount(getApplicationContext(), 1);
                }
                IssueHandler.me().synchronizeDBList(getApplicationContext());
                runOnUiThread(new Runnable() {
                    public void run() {
                        startActivity(new Intent(LogoActivity.this, StoreActivity.class));
                        finish();
                    }
                });
            }
        }.start();
    }

    /** Opens the app's page in the market it came from, or the given page when there is one. */
    public static void goToStore(Activity activity, String page) {
        String uri = page;
        if (uri == null) {
            uri = DEFINE.DEF_MARKET_TYPE == DEFINE.MARKET_TYPE_PLAY_STORE ? DEFINE.DEF_MAGAZINE_MARKET_URI : DEFINE.DEF_MAGAZINE_HTTP_URI;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
