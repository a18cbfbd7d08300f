/*
 * Robolectric tests for opening a downloaded issue from the store. Before each test the top issue
 * is downloaded through StorageActivity, and the store's resume code is run again. The store's
 * button then starts either N2GViewerActivity or StorageActivity, depending on content version,
 * the stored last page, viewer support and the server's answers. `started` waits for that intent,
 * and tests build the target activity from it by hand. Results go back by passing the viewer's
 * result intent to the store with receiveResult, and the issue is reread from the database with
 * AppRule.stored.
 */
package com.dravatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.windowmanager.StorageActivity;
import com.dravatix.library.windowmanager.StoreActivity;
import com.jalrorel.arena.R;
import com.jalrorel.lib.AppRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Rule
    public AppRule app = new AppRule();

    private StoreActivity store;

    @Before
    public void topIssueDownloaded() {
        AppRule.registered();
        store = AppRule.startStore();
        // The store is not taken through its lifecycle when StorageActivity is built, so onResume
        // is called by hand once the download is in.
        AppRule.downloadTopIssue(store);
        store.onResume();
    }

    /** Waits for the activity that the screen starts next. */
    private static Intent started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so the polled value is kept in a
        // one-slot array the lambda can write, rather than fetched again.
        Intent[] next = new Intent[1];
        AppRule.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String loaded(N2GViewerActivity viewer) {
        // The pager is a WebView, and the text after the last slash of its last URL is the page
        // file name, for example ".../page02.html" gives "page02.html".
        String url = shadowOf((android.webkit.WebView) viewer.findViewById(R.id.pager_main)).getLastLoadedUrl();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Waits until the dialog on top shows this message. */
    private void waitForDialog(int message) {
        // The dialog must be present and showing, so an earlier, dismissed dialog with the same
        // message does not satisfy the wait.
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && store.getString(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void readFromTheStoreAndTheLastPageIsStored() {
        store.findViewById(R.id.button).performClick();
        Intent intent = started(store);
        assertEquals(N2GViewerActivity.class.getName(), intent.getComponent().getClassName());
        N2GViewerActivity viewer = Robolectric.buildActivity(N2GViewerActivity.class, intent).setup().get();
        // A fresh read opens at the first page, and the counter shows "1 / 3" for a three-page
        // issue.
        assertEquals("page01.html", loaded(viewer));
        assertEquals("1 / 3", ((TextView) viewer.findViewById(R.id.tv_page_number)).getText().toString());

        ((SeekBar) viewer.findViewById(R.id.seekbar)).setProgress(1);
        assertEquals("page02.html", loaded(viewer));
        viewer.findViewById(R.id.btn_title_back).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        // The store gets the viewer's result by hand. The test then polls the database until
        // page02.html is the stored last view and the page count is 3.
        shadowOf(store).receiveResult(intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        AppRule.waitFor(() -> "page02.html".equals(AppRule.stored("1006").getRememberLastView()));
        assertEquals(3, AppRule.stored("1006").getPageCount());
    }

    @Test
    public void theContinueDialogOpensAtTheStoredPageOrTheFirst() {
        // Stores page03.html as 1006's last page, with 3 pages, and resumes the store so the next
        // tap sees it.
        IssueHandler.me().setResultIssueView(store, "1006", "page03.html", 3);
        store.onResume();

        store.findViewById(R.id.button).performClick();
        waitForDialog(R.string.lastpageview);
        // Following AppRule.press's notes, BUTTON_NEGATIVE is this app's OK, which continues at
        // the stored page03.html.
        AppRule.press(AlertDialog.BUTTON_NEGATIVE);
        N2GViewerActivity viewer = Robolectric.buildActivity(N2GViewerActivity.class, started(store)).setup().get();
        assertEquals("page03.html", loaded(viewer));

        store.findViewById(R.id.button).performClick();
        waitForDialog(R.string.lastpageview);
        // BUTTON_POSITIVE, this app's cancel, starts from the beginning, so the pageName extra is
        // empty.
        AppRule.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", started(store).getStringExtra("pageName"));

        // Once setMagazineSaveLastView is given false, the button opens at the start with no
        // continue dialog.
        DEFINE.setMagazineSaveLastView(false, true);
        store.findViewById(R.id.button).performClick();
        assertEquals("", started(store).getStringExtra("pageName"));
        // The latest dialog is the one dismissed by the previous press, so a dialog that is not
        // showing means no new one appeared.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aNewerMinorVersionIsPatchedInPlaceThenRead() throws Exception {
        // The server now lists 1006 at 1.1, a minor step up from the installed 1.0.
        app.server.issue("1006").put("version", "1.1");

        store.findViewById(R.id.button).performClick();
        // The patch is applied before the viewer intent is started: 1.1 is stored, page02.html
        // holds "corrected" and page01.html is still there.
        Intent intent = started(store);

        assertEquals(N2GViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1.1", AppRule.stored("1006").getMyContentVersion());
        String page2 = new String(Files.readAllBytes(new File(AppRule.stored("1006").getMyContentPath(), "page02.html").toPath()));
        assertTrue(page2, page2.contains("corrected"));
        assertTrue(new File(AppRule.stored("1006").getMyContentPath(), "page01.html").isFile());
    }

    @Test
    public void aNewerMajorVersionIsDownloadedAgain() throws Exception {
        // A major step, 2.0, leads to StorageActivity for a full download instead of a patch.
        app.server.issue("1006").put("version", "2.0");

        store.findViewById(R.id.button).performClick();
        Intent intent = started(store);
        assertEquals(StorageActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(StorageActivity.class, intent).setup();
        // Waits until 2.0 is recorded and the download flag has cleared.
        AppRule.waitFor(() -> "2.0".equals(AppRule.stored("1006").getMyContentVersion()) && !StorageActivity.isDownloadingProgressed());
    }

    @Test
    public void aFailedPatchRequestOpensWhatIsThere() {
        // With the server stopped, the version request fails, and the store still opens the viewer
        // on the installed 1.0 content.
        app.server.stop();

        store.findViewById(R.id.button).performClick();

        assertEquals(N2GViewerActivity.class.getName(), started(store).getComponent().getClassName());
        assertEquals("1.0", AppRule.stored("1006").getMyContentVersion());
    }

    @Test
    public void anIssueNeedingANewerViewerAsksFirst() {
        ListView list = store.findViewById(R.id.list);
        // Row 1's left item is downloaded first, then checked by its id, 1003.
        list.getAdapter().getView(1, null, list).findViewById(R.id.left_item).findViewById(R.id.button).performClick();
        Robolectric.buildActivity(StorageActivity.class, started(store)).setup();
        AppRule.waitFor(() -> !AppRule.stored("1003").getMyContentPath().isEmpty() && !StorageActivity.isDownloadingProgressed());
        store.onResume();

        View button = list.getAdapter().getView(1, null, list).findViewById(R.id.left_item).findViewById(R.id.button);
        button.performClick();
        // Issue 1003 asks for a newer viewer, so tapping it raises the not_support_viewer dialog.
        waitForDialog(R.string.not_support_viewer);
        // BUTTON_POSITIVE here opens the issue anyway, and the viewer gets 1003 as its "issue"
        // extra.
        AppRule.press(AlertDialog.BUTTON_POSITIVE);
        Intent viewer = started(store);
        assertEquals(N2GViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("1003", ((Issue) viewer.getParcelableExtra("issue")).getIssueId());

        button.performClick();
        waitForDialog(R.string.not_support_viewer);
        // BUTTON_NEGATIVE may end in an exit, so a SecurityManager that throws on checkExit turns
        // it into an exception and allows everything else. If an exit is reached, its status must
        // be 0, and the previous manager is restored in every case.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            AppRule.press(AlertDialog.BUTTON_NEGATIVE);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Whether or not an exit was reached, the press must have started an intent for
        // DEF_MAGAZINE_MARKET_URI.
        assertEquals(DEFINE.DEF_MAGAZINE_MARKET_URI, started(store).getDataString());
    }
}
