/*
 * Tests content downloads and the StorageActivity shelf. It covers starting downloads from the
 * store and the checks before them (mobile data, no network, free space); stopping and continuing
 * through the fake server's contentGate semaphore; downloads that outlive the shelf; and opening
 * or deleting from the shelf and from settings. StorageActivity.isDownloadingProgressed() is
 * static state that every screen sees. AppRule.stored reads an issue's current DB row, and
 * waitUntilDone joins the two to mark a finished download.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.viewer.N2GViewerActivity;
import com.jalrorel.arena.R;
import com.jalrorel.lib.AppRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {

    @Rule
    public AppRule app = new AppRule();

    @Before
    public void firstRunDone() {
        AppRule.registered();
    }

    /** The first cell of the shelf as the list shows it now. */
    private static View firstCell(StorageActivity storage) {
        // Reads child 0 of the laid-out list after a flush, not a fresh adapter view, so the cell
        // reflects what the shelf currently shows. Callers look it up again each time because the
        // list may rebind its children.
        AppRule.waitFor(() -> true);
        ListView list = storage.findViewById(R.id.storage_list);
        return list.getChildAt(0).findViewById(R.id.storage_first_item);
    }

    /**
     * Checks that the recorded intent targets the shelf, then builds and resumes it.
     */
    private static StorageActivity next(android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(StorageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StorageActivity.class, intent).setup().get();
    }

    private static void waitUntilDone(String issueId) {
        // A download counts as done only when the content path is a valid issue directory and no
        // download is still marked as running. Checking both keeps the next step from racing the
        // finish.
        AppRule.waitFor(() -> FileManager.isValidIssuePath(AppRule.stored(issueId).getMyContentPath()) && !StorageActivity.isDownloadingProgressed());
    }

    @Test
    public void downloadFromTheStoreToDoneThenTheStoreShowsShowMe() {
        StoreActivity store = AppRule.startStore();
        StorageActivity storage = AppRule.downloadTopIssue(store);

        Issue issue = AppRule.stored("1006");
        // A finished download has page02.html on disk, content version "1.0" and an empty stopped
        // flag. Its cell hides the continue text and the progress bar.
        assertTrue(new File(issue.getMyContentPath(), "page02.html").isFile());
        assertEquals("1.0", issue.getMyContentVersion());
        assertEquals("", issue.getDownloadStopped());
        View cell = firstCell(storage);
        assertEquals(View.GONE, cell.findViewById(R.id.redownload).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.downloadseekbar).getVisibility());

        store.onResume();
        assertEquals(R.drawable.button_contents_txt_showme, shadowOf(((ImageView) store.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mobileDataAsksFirstUnlessTheNoticeIsOff() {
        AppRule.network(ConnectivityManager.TYPE_MOBILE);
        StoreActivity store = AppRule.startStore();

        store.findViewById(R.id.button).performClick();
        // On mobile data the store asks first. BUTTON_POSITIVE declines and starts nothing, and
        // BUTTON_NEGATIVE goes ahead to the shelf.
        assertEquals(store.getString(R.string.not_wifi_network_connected), AppRule.message());
        AppRule.press(AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(store).getNextStartedActivity());

        store.findViewById(R.id.button).performClick();
        AppRule.press(AlertDialog.BUTTON_NEGATIVE);
        next(store);
        waitUntilDone("1006");

        // With the 3G notice off, the right item of row 0 (issue 1004) downloads with no question.
        // ShadowAlertDialog.reset makes the null check see only dialogs from this tap. The shelf's
        // intent carries the Issue under "download_issue".
        DEFINE.set3gNetworkNoti(false, true);
        ListView list = store.findViewById(R.id.list);
        ShadowAlertDialog.reset();
        list.getAdapter().getView(0, null, list).findViewById(R.id.right_item).findViewById(R.id.button).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1004", ((Issue) next(store).getIntent().getParcelableExtra("download_issue")).getIssueId());
        waitUntilDone("1004");
    }

    @Test
    public void noNetworkOrTooLittleSpaceShowsItsDialog() {
        StoreActivity store = AppRule.startStore();
        // With no network the store shows cannot_download_progress and does not open the shelf.
        AppRule.network(-1);
        store.findViewById(R.id.button).performClick();
        assertEquals(store.getString(R.string.cannot_download_progress), AppRule.message());

        AppRule.network(ConnectivityManager.TYPE_WIFI);
        // Raising the required free space to Long.MAX_VALUE makes any real free space too small.
        // The finally block restores the static value so later tests keep the normal limit.
        long minimum = DEFINE.DEF_MAX_AVAILABLE_SPACE_ON_EXTERNAL_MEMORY;
        DEFINE.DEF_MAX_AVAILABLE_SPACE_ON_EXTERNAL_MEMORY = Long.MAX_VALUE;
        try {
            store.findViewById(R.id.button).performClick();
            AppRule.waitFor(() -> true);
            assertEquals(store.getString(R.string.check_filesystem_size), AppRule.message());
            assertNull(shadowOf(store).getNextStartedActivity());
        } finally {
            DEFINE.DEF_MAX_AVAILABLE_SPACE_ON_EXTERNAL_MEMORY = minimum;
        }
    }

    @Test
    public void tappingADownloadStopsItAndTappingAgainContinues() throws Exception {
        // With zero permits the server holds the content download, so the shelf can be checked
        // mid-download with its progress bar showing. The released permit lets it go on.
        app.server.contentGate = new Semaphore(0);
        StoreActivity store = AppRule.startStore();
        store.findViewById(R.id.button).performClick();
        StorageActivity storage = next(store);
        assertEquals(View.VISIBLE, firstCell(storage).findViewById(R.id.downloadseekbar).getVisibility());
        app.server.contentGate.release();

        // The wait lasts until the percent text reads between 10% and 99%, so the stop is tested
        // mid-download. Another permit is released after the tap so the held request is not left
        // blocking while the test waits for the stop.
        AppRule.waitFor(() -> ((TextView) firstCell(storage).findViewById(R.id.persent_text)).getText().toString().matches("[1-9][0-9]%"));
        assertTrue(StorageActivity.isDownloadingProgressed());
        firstCell(storage).performClick();
        app.server.contentGate.release();
        AppRule.waitFor(() -> !StorageActivity.isDownloadingProgressed());

        // A stopped download shows the continue text, sets the stopped flag to "Y" and leaves no
        // valid content directory.
        View stopped = firstCell(storage);
        assertEquals(View.VISIBLE, stopped.findViewById(R.id.redownload).getVisibility());
        assertEquals(storage.getString(R.string.download_continue), ((TextView) stopped.findViewById(R.id.redownload)).getText().toString());
        assertEquals("Y", AppRule.stored("1006").getDownloadStopped());
        assertFalse(FileManager.isValidIssuePath(AppRule.stored("1006").getMyContentPath()));

        // With no gate the server answers at once. Continuing must ask for the content with a
        // non-zero "from" offset, so it resumes instead of starting again, and it finishes with
        // page03.html on disk.
        app.server.contentGate = null;
        stopped.performClick();
        waitUntilDone("1006");
        String last = app.server.fetched.get(app.server.fetched.size() - 1);
        assertTrue(last, last.startsWith("/content/1006.zip?from=") && !last.endsWith("from=0"));
        assertTrue(new File(AppRule.stored("1006").getMyContentPath(), "page03.html").isFile());
    }

    /** Taps the shelf's store button and lets the shelf close. */
    private static void leave(ActivityController<StorageActivity> shelf) {
        shelf.get().findViewById(R.id.go_store).performClick();
        assertTrue(shelf.get().isFinishing());
        // Driving the controller through pause, stop and destroy actually ends the shelf, showing
        // that a running download does not depend on that activity staying alive.
        shelf.pause().stop().destroy();
    }

    @Test
    public void aDownloadGoesOnWhenTheShelfIsLeftAndShowsOnTheShelfOpenedAgain() {
        app.server.contentGate = new Semaphore(0);
        StoreActivity store = AppRule.startStore();
        store.findViewById(R.id.button).performClick();
        leave(Robolectric.buildActivity(StorageActivity.class, shadowOf(store).getNextStartedActivity()).setup());

        store.findViewById(R.id.information).performClick();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        // Delete-all is refused while the download is still held at the server.
        info.findViewById(R.id.delete_all).performClick();
        assertEquals(info.getString(R.string.cannot_delete_all), AppRule.message());

        // Download again: the shelf shows the running download, and no second one starts.
        store.findViewById(R.id.button).performClick();
        ActivityController<StorageActivity> again = Robolectric.buildActivity(StorageActivity.class, shadowOf(store).getNextStartedActivity()).setup();
        // The second shelf shows the held download's progress bar.
        assertEquals(View.VISIBLE, firstCell(again.get()).findViewById(R.id.downloadseekbar).getVisibility());
        leave(again);

        // Once two permits are released, exactly one content fetch must have happened, which
        // proves the second tap did not start another download.
        app.server.contentGate.release(2);
        waitUntilDone("1006");
        assertEquals(1, app.server.fetched.stream().filter(path -> path.startsWith("/content/")).count());
        store.onResume();
        assertEquals(R.drawable.button_contents_txt_showme, shadowOf(((ImageView) store.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theShelfOpensADoneIssueAndDeletesInDeleteMode() {
        StoreActivity store = AppRule.startStore();
        AppRule.downloadTopIssue(store);
        // The content path is saved before deleting because deleting clears it from the issue's
        // row.
        String content = AppRule.stored("1006").getMyContentPath();

        store.findViewById(R.id.go_storage).performClick();
        StorageActivity shelf = next(store);
        assertFalse(StorageActivity.isDownloadingProgressed());
        // Tapping a finished cell opens N2GViewerActivity. The cell's delete button appears only
        // after the edit button turns on delete mode.
        firstCell(shelf).performClick();
        assertEquals(N2GViewerActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.GONE, firstCell(shelf).findViewById(R.id.delete).getVisibility());
        shelf.findViewById(R.id.edit).performClick();
        View delete = firstCell(shelf).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();

        // Deleting removes the content directory, empties the stored content path and leaves no
        // downloaded issues.
        assertFalse(new File(content).exists());
        assertEquals("", AppRule.stored("1006").getMyContentPath());
        assertEquals(0, IssueHandler.me().getDbListWithDownloadedIssues().size());
    }

    @Test
    public void settingsDeleteAllRemovesContentButNotWhileADownloadRuns() throws Exception {
        StoreActivity store = AppRule.startStore();
        AppRule.downloadTopIssue(store);
        String content = AppRule.stored("1006").getMyContentPath();

        store.findViewById(R.id.information).performClick();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        TextView size = info.findViewById(R.id.magazine_total_space);
        // The test content is small enough that the total-size label reads "0.0Gb" both before and
        // after deleting.
        assertEquals(info.getString(R.string.current_total_size) + " : 0.0Gb", size.getText().toString());

        app.server.contentGate = new Semaphore(0);
        ListView list = store.findViewById(R.id.list);
        // Row 0's right item (issue 1004) starts downloading but is held at the server, so
        // delete-all is refused until the permits are released and the download ends.
        list.getAdapter().getView(0, null, list).findViewById(R.id.right_item).findViewById(R.id.button).performClick();
        next(store);
        info.findViewById(R.id.delete_all).performClick();
        assertEquals(info.getString(R.string.cannot_delete_all), AppRule.message());
        app.server.contentGate.release(2);
        AppRule.waitFor(() -> !StorageActivity.isDownloadingProgressed());

        info.findViewById(R.id.delete_all).performClick();
        // After the confirming press, both 1006's content and 1004's directory under
        // DEF_MAGAZINE_DIRECTORY are gone.
        AppRule.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(new File(content).exists());
        assertFalse(new File(DEFINE.DEF_MAGAZINE_DIRECTORY, "1004").exists());
        assertEquals(0, IssueHandler.me().getDbListWithDownloadedIssues().size());
        assertEquals(info.getString(R.string.current_total_size) + " : 0.0Gb", size.getText().toString());
    }
}
