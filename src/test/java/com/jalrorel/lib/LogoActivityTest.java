/*
 * Robolectric tests of the launch screen: each test builds LogoActivity, waits until it starts the
 * next activity and finishes, then checks the app's shared static state. Online, the newest
 * version name and the first issue page are loaded before the store opens. With the network cut
 * through AppRule, the store opens on the issues already in the database, whatever the server now
 * holds.
 */
package com.jalrorel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.windowmanager.StoreActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

    @Rule
    public AppRule app = new AppRule();

    private Intent launch() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // A lambda can only capture effectively final locals, so the one-slot array carries the
        // started intent out of the polled condition.
        AppRule.waitFor(() -> (next[0] = shadowOf(logo).getNextStartedActivity()) != null);
        assertTrue(logo.isFinishing());
        return next[0];
    }

    @Test
    public void startFetchesNewestVersionAndFirstPageThenOpensStore() {
        // Clearing the field first makes the check below prove that the value was loaded during
        // this launch.
        DEFINE.DEF_NEWEST_APP_VERSION_NAME = "";
        Intent next = launch();

        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1.1.0", DEFINE.DEF_NEWEST_APP_VERSION_NAME);
        assertEquals(1, IssueHandler.me().getPageCount());
        StringBuilder ids = new StringBuilder();
        for (Issue issue : IssueHandler.me().getDbList()) {
            ids.append(issue.getIssueId()).append(' ');
        }
        // Four ids, newest first, so the first page holds exactly these four issues in this order.
        assertEquals("1006 1005 1004 1003 ", ids.toString());
    }

    @Test
    public void withoutNetworkTheStoreOpensOnWhatTheDatabaseHolds() throws Exception {
        IssueHandler.me().setPageCount(AppRule.context(), 1);
        AppRule.network(-1);
        app.server.issue("1006").put("issue_name", "Renamed on the server");

        launch();

        // The server-side rename is not seen, so no issue list was loaded.
        assertEquals("Arena December", IssueHandler.me().getDbList().get(0).getIssueName());
        assertEquals(4, IssueHandler.me().getDbList().size());
    }
}
