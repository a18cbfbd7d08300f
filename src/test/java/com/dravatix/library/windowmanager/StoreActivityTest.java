/*
 * Robolectric tests for the store screen, driven through AppRule. Each test starts the launcher,
 * follows its intent into the store, and waits until every loaded issue has both cover paths
 * before it asserts. The rule's server records each served path in `fetched`, and it can hold
 * answers through `answerGate`, so a test can see the list before and after a page arrives. UI
 * posts and timed behaviour only happen when a test runs the main looper, either with
 * AppRule.waitFor or with idleFor.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.jalrorel.arena.R;
import com.jalrorel.lib.AppRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    @Rule
    public AppRule app = new AppRule();

    @Before
    public void firstRunDone() {
        // Stores the uaid and registration id before each test, ahead of startStore building the
        // launcher.
        AppRule.registered();
    }

    /**
     * On the decor view, findViewById returns the first R.id.title in the whole screen, and the
     * first test expects that to be the top issue.
     */
    private static String title(View item) {
        return ((TextView) item.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void showsLatestIssueOnTopAndTheOthersTwoToARow() {
        StoreActivity store = AppRule.startStore();
        // startStore only waits for the cover paths to be non-empty, so this also waits for the
        // top issue's large cover to pass FileManager.isValidCoverPath.
        AppRule.waitFor(() -> FileManager.isValidCoverPath(IssueHandler.me().getDbList().get(0).getMyLargeCoverPath()));

        assertEquals("Arena December", title(store.getWindow().getDecorView()));
        assertEquals("Winter tournaments and the year in review.", ((TextView) store.findViewById(R.id.description)).getText().toString());
        // getCreatedFromResId reports which drawable resource built the background, which tells
        // the new-event tag from the other variants.
        assertEquals(R.drawable.main_newbooks_tag_new_event, shadowOf(store.findViewById(R.id.new_tag).getBackground()).getCreatedFromResId());
        assertNotNull(((ImageView) store.findViewById(R.id.cover)).getDrawable());

        ListView list = store.findViewById(R.id.list);
        // Row 0 is built straight from the adapter. Each row pairs two issues, and the newest is
        // on top, so row 0 holds the second and third newest.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Arena November", title(row.findViewById(R.id.left_item)));
        assertEquals("Arena October", title(row.findViewById(R.id.right_item)));
    }

    @Test
    public void coversAreFetchedOnceThenReadFromDisk() {
        AppRule.startStore();
        // Eight fetches fits the four first-page issues with a small and a large cover each.
        AppRule.waitFor(() -> app.server.fetched.size() == 8);
        assertTrue(app.server.fetched.contains("/covers/1006_l.png"));
        assertTrue(new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, "1005_s.png").isFile());

        // The server's fetch list is not reset by the second start, so a count still at 8 shows
        // that no cover was requested again.
        StoreActivity again = AppRule.startStore();
        ListView list = again.findViewById(R.id.list);
        // Runs 500 ms of main-looper time so the list lays out its children and any posted cover
        // work runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(8, app.server.fetched.size());
        // The rows as laid out on the screen show their covers from disk at once.
        for (View item : new View[] {list.getChildAt(0).findViewById(R.id.left_item),
                list.getChildAt(0).findViewById(R.id.right_item), list.getChildAt(1).findViewById(R.id.left_item)}) {
            // The issue's title is the failure message, so a failing run names the issue whose
            // cover is missing.
            assertNotNull(title(item), ((ImageView) item.findViewById(R.id.cover)).getDrawable());
        }
    }

    @Test
    public void moreIssuesLoadsTheNextPageThenSaysThereAreNoMore() {
        StoreActivity store = AppRule.startStore();
        ListView list = store.findViewById(R.id.list);
        View more = store.findViewById(R.id.more_issues);

        // With a zero-permit semaphore as answerGate, the server's answer is held until the
        // release below.
        app.server.answerGate = new Semaphore(0);
        more.performClick();
        // An always-true condition makes waitFor idle the main looper exactly once, so the click's
        // posted work runs.
        AppRule.waitFor(() -> true);
        // The page is asked for off the UI thread, which goes on while the server holds it.
        assertEquals(4, IssueHandler.me().getDbList().size());
        app.server.answerGate.release();
        // Six is the four first-page issues plus two from the second page.
        AppRule.waitFor(() -> IssueHandler.me().getDbList().size() == 6);
        // Clearing the gate lets later requests, such as the next click, answer at once.
        app.server.answerGate = null;
        // With six issues, row 0 holds the 2nd and 3rd newest, row 1 the 4th and 5th, and row 2
        // the 6th. August is therefore right in row 1, and July is left in row 2.
        assertEquals("Arena August", title(list.getAdapter().getView(1, null, list).findViewById(R.id.right_item)));
        assertEquals("Arena July", title(list.getAdapter().getView(2, null, list).findViewById(R.id.left_item)));

        more.performClick();
        // The second click finds no further page, so the test waits for an alert carrying
        // no_more_issues.
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && store.getString(R.string.no_more_issues).equals(AppRule.message()));
        assertEquals(2, IssueHandler.me().getPageCount());
    }

    @Test
    public void withNoIssuesTheNoContentsDialogShows() throws Exception {
        // The server is restarted on an empty issue list, and DEFINE.DEF_REQUEST_URL is repointed
        // before the store starts.
        app.emptyCatalogue();

        AppRule.startStore();

        // With no issues, startStore's cover wait passes at once, because allMatch over an empty
        // list is true.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(AppRule.context().getString(R.string.no_contents), AppRule.message());
    }

    @Test
    public void backOnceShowsTheHintTwiceWithinTheWindowLeaves() {
        StoreActivity store = AppRule.startStore();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        store.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(store.getString(R.string.back_key_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(store.isFinishing());

        // After 1600 ms of looper time, the next press counts as a first press again, so the
        // window is shorter than that. The third press, made right away, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        store.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(store.isFinishing());

        store.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(store.isFinishing());
    }
}
