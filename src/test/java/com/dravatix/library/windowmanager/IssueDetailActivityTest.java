/*
 * Tests IssueDetailActivity as opened from the store's top cover, from a list row's cover and from
 * the wallet's cover. It checks titles, description, the event tag, the cover image and the button
 * state. Preview images load in the background into the cover directory, and only their file names
 * are saved in the issue's DB row. A second opening of the same issue must show them without
 * fetching again, which the test confirms through the fake server's fetched list.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.jalrorel.arena.R;
import com.jalrorel.lib.AppRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailActivityTest {

    @Rule
    public AppRule app = new AppRule();

    @Before
    public void firstRunDone() {
        AppRule.registered();
    }

    /**
     * Taps the cover, checks that the recorded intent targets the detail screen, then builds and
     * resumes that screen from the intent.
     */
    private static IssueDetailActivity open(Activity from, View cover) {
        cover.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(IssueDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IssueDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Resource id of the new_tag view's background, used to tell the "new event" and "event" tags
     * apart.
     */
    private static int tag(Activity activity) {
        return shadowOf(activity.findViewById(R.id.new_tag).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theTopCoverOpensTheIssueWithItsPreviewsFetchedAndKept() {
        StoreActivity store = AppRule.startStore();
        // The detail screen is opened only after the large cover has been fetched and its path
        // stored, so the cover ImageView has a drawable.
        AppRule.waitFor(() -> app.server.fetched.contains("/covers/1006_l.png") && !IssueHandler.me().getDbList().get(0).getMyLargeCoverPath().isEmpty());
        IssueDetailActivity detail = open(store, store.findViewById(R.id.cover));

        assertEquals("Arena December", text(detail, R.id.title));
        assertEquals("Arena December", text(detail, R.id.big_title));
        assertEquals("Winter tournaments and the year in review.", text(detail, R.id.description));
        // Top issue 1006 carries the new-event tag and, not being downloaded yet, the download
        // button.
        assertEquals(R.drawable.main_newbooks_tag_new_event, tag(detail));
        assertNotNull(((ImageView) detail.findViewById(R.id.cover)).getDrawable());
        assertEquals(R.drawable.button_contents_txt_download, shadowOf(((ImageView) detail.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());

        // The three preview slots turn visible only after their images have loaded in the
        // background.
        AppRule.waitFor(() -> detail.findViewById(R.id.context3).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.context1).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.context2).getVisibility() == View.VISIBLE);
        Issue stored = IssueHandler.me().getOneIssueFromDB(detail, "1006");
        // The issue row stores the bare file name "1006_p2.png", and the file itself is in
        // DEF_MAGAZINE_COVER_DIRECTORY.
        assertEquals("1006_p2.png", stored.getMyPreviewPath2());
        assertTrue(new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, "1006_p2.png").isFile());

        // Recording the fetch count before the second open lets the test prove that the previews
        // now come from the stored files: the first slot is visible at once and the server sees no
        // new fetches.
        int fetched = app.server.fetched.size();
        IssueDetailActivity again = open(store, store.findViewById(R.id.cover));
        assertEquals(View.VISIBLE, again.findViewById(R.id.context1).getVisibility());
        AppRule.waitFor(() -> true);
        assertEquals(fetched, app.server.fetched.size());

        again.findViewById(R.id.finish).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aRowCoverAndTheWalletCoverOpenTheirIssue() {
        StoreActivity store = AppRule.startStore();
        ListView list = store.findViewById(R.id.list);
        // Row 1's left item is the September issue, which has the plain event tag.
        View row = list.getAdapter().getView(1, null, list);
        IssueDetailActivity detail = open(store, row.findViewById(R.id.left_item).findViewById(R.id.cover));
        assertEquals("Arena September", text(detail, R.id.title));
        assertEquals(R.drawable.main_newbooks_tag_event, tag(detail));

        store.findViewById(R.id.wallet).performClick();
        StoreWalletActivity wallet = Robolectric.buildActivity(StoreWalletActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        ListView walletList = wallet.findViewById(R.id.list_wallet);
        // Clicking wallet entry 2 selects the October issue, whose wallet cover opens it. That
        // issue has no tag, so new_tag is GONE.
        walletList.getAdapter().getView(2, null, walletList).performClick();
        IssueDetailActivity fromWallet = open(wallet, wallet.findViewById(R.id.wallet_cover));
        assertEquals("Arena October", text(fromWallet, R.id.title));
        assertEquals(View.GONE, fromWallet.findViewById(R.id.new_tag).getVisibility());
    }
}
