package com.jalrorel.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.windowmanager.StorageActivity;
import com.dravatix.library.windowmanager.StoreActivity;
import com.jalrorel.arena.R;
import com.dravatix.stub.ApiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts the API server stand-in for a test, sets the network, and waits on the main looper. */
public class AppRule extends ExternalResource {

    public ApiServer server;

    @Override
    protected void before() throws Throwable {
        server = ApiServer.startForApp();
        network(ConnectivityManager.TYPE_WIFI);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Restarts the API server stand-in on a catalogue without issues. */
    public void emptyCatalogue() throws Exception {
        server.stop();
        File empty = Files.createTempDirectory("catalogue").toFile();
        Files.write(new File(empty, "issues.json").toPath(), "{\"page_size\":4,\"newest_version\":\"1.0\",\"issues\":[]}".getBytes());
        server = new ApiServer(empty);
        DEFINE.DEF_REQUEST_URL = server.base() + "/Library/RequestListener";
    }

    /** A user who has been through the first run: a uaid and a push registration are stored. */
    public static void registered() {
        DEFINE.setUaid("U-test", true);
        DEFINE.setRegistrationId("R-test", true);
    }

    /** Runs the launcher until it opens the store, then the store with that intent, until its covers are in. */
    public static StoreActivity startStore() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(logo).getNextStartedActivity()) != null);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, next[0]).setup().get();
        // The store's cover threads write whole issues back; a test goes on once they have.
        waitFor(() -> IssueHandler.me().getDbList().stream().allMatch(issue -> !issue.getMySmallCoverPath().isEmpty()
                && !issue.getMyLargeCoverPath().isEmpty()));
        return store;
    }

    /** Taps the store's top button and waits until the storage screen has installed the issue. */
    public static StorageActivity downloadTopIssue(StoreActivity store) {
        store.findViewById(R.id.button).performClick();
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        String issueId = IssueHandler.me().getDbList().get(0).getIssueId();
        waitFor(() -> FileManager.isValidIssuePath(stored(issueId).getMyContentPath())
                && !StorageActivity.isDownloadingProgressed());
        return storage;
    }

    /** The issue as the database holds it now. */
    public static Issue stored(String issueId) {
        return IssueHandler.me().getOneIssueFromDB(context(), issueId);
    }

    /** The message of the alert dialog on top. */
    public static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Presses a button of the alert dialog on top and lets it act. In this app's dialogs setButton2
     * (OK) is BUTTON_NEGATIVE and setButton (cancel) BUTTON_POSITIVE.
     */
    public static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        waitFor(() -> true);
    }

    /** Sets the active network: TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
