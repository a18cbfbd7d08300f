/*
 * Robolectric tests for the wallet screen, reached through the store's wallet button.
 * openFromStore checks that the store finishes and starts StoreWalletActivity, then builds the
 * wallet from that same intent. The wallet gives each loaded issue its own row in list_wallet, and
 * shows one issue in wallet_layout, which changes when a row is tapped. Server answers can be held
 * with answerGate, and AppRule.waitFor runs the main looper until its condition holds.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.IssueHandler;
import com.jalrorel.arena.R;
import com.jalrorel.lib.AppRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StoreWalletActivityTest {

    @Rule
    public AppRule app = new AppRule();

    @Before
    public void firstRunDone() {
        AppRule.registered();
    }

    private StoreWalletActivity openFromStore() {
        StoreActivity store = AppRule.startStore();
        store.findViewById(R.id.wallet).performClick();
        // Robolectric only records started activities, so the wallet is built by hand from the
        // recorded intent.
        assertTrue(store.isFinishing());
        Intent intent = shadowOf(store).getNextStartedActivity();
        assertEquals(StoreWalletActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the wallet through create, start and resume, so its views exist before the
        // test reads them.
        return Robolectric.buildActivity(StoreWalletActivity.class, intent).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int resId(View view) {
        // Reports which drawable resource built the background, which tells the tag variants
        // apart.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void everyIssueARowWithItsCoverAndATapShowsItOnTop() {
        StoreWalletActivity wallet = openFromStore();
        ListView list = wallet.findViewById(R.id.list_wallet);
        // The adapter's count includes footer views, so they are subtracted to count only the
        // issue rows.
        assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("Arena December", text(wallet.findViewById(R.id.wallet_layout), R.id.title));
        assertEquals(R.drawable.main_newbooks_tag_new_event, resId(wallet.findViewById(R.id.new_tag)));
        // A small cover gone from the disk is fetched again, though the large one is current.
        File small = new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + AppRule.stored("1005").getMySmallCoverPath());
        // assertTrue on delete also proves the small cover was on disk beforehand.
        assertTrue(small.delete());

        // Binding all four rows lets each row check its cover file. The wait then needs the server
        // to have served /covers/1003_s.png and the deleted file to be back on disk.
        for (int i = 0; i < 4; i++) {
            list.getAdapter().getView(i, null, list);
        }
        AppRule.waitFor(() -> app.server.fetched.contains("/covers/1003_s.png") && small.isFile());
        // Unlike the store's pairs, each issue takes its own row here, so row 3 is the fourth
        // newest issue, September.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("Arena September", text(row, R.id.title));
        assertNotNull(((ImageView) row.findViewById(R.id.cover)).getDrawable());

        // Tapping a row moves its issue into the top panel. September gets the plain event tag;
        // the new-event tag belongs to the newest issue only.
        row.performClick();
        assertEquals("Arena September", text(wallet.findViewById(R.id.wallet_layout), R.id.title));
        assertEquals("Training at home: a season plan.", text(wallet.findViewById(R.id.wallet_layout), R.id.description));
        assertEquals(R.drawable.main_newbooks_tag_event, resId(wallet.findViewById(R.id.new_tag)));

        // October, in row 2, shows no tag at all.
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("Arena October", text(wallet.findViewById(R.id.wallet_layout), R.id.title));
        assertEquals(View.GONE, wallet.findViewById(R.id.new_tag).getVisibility());
    }

    @Test
    public void moreIssuesThenNoMoreThumbnailGoesBackToTheStore() {
        StoreWalletActivity wallet = openFromStore();
        ListView list = wallet.findViewById(R.id.list_wallet);

        // The gate holds the second-page answer, so the list is still checked at four rows while
        // the request waits.
        app.server.answerGate = new Semaphore(0);
        wallet.findViewById(R.id.more_issues).performClick();
        AppRule.waitFor(() -> true);
        // The page is asked for off the UI thread, which goes on while the server holds it.
        assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount());
        app.server.answerGate.release();
        // Six rows is four plus the two issues of the second page.
        AppRule.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 6);
        // Cleared so the next more-issues request answers at once.
        app.server.answerGate = null;
        // Row 5 is the sixth and oldest loaded issue, July.
        assertEquals("Arena July", text(list.getAdapter().getView(5, null, list), R.id.title));
        // The reloaded list's newest issue is still the newest: its tap shows the new tag.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(R.drawable.main_newbooks_tag_new_event, resId(wallet.findViewById(R.id.new_tag)));
        // No page is left, so the no_more_issues alert shows and the page count stays at two.
        wallet.findViewById(R.id.more_issues).performClick();
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && wallet.getString(R.string.no_more_issues).equals(AppRule.message()));
        assertEquals(2, IssueHandler.me().getPageCount());

        // The thumbnail starts StoreActivity and finishes the wallet.
        wallet.findViewById(R.id.thumbnail).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void backOnceShowsTheHintTwiceLeaves() {
        StoreWalletActivity wallet = openFromStore();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        wallet.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(wallet.getString(R.string.back_key_confirm), ShadowToast.getTextOfLatestToast());
        // After a 1600 ms gap the next press counts as a first press again; the third press, made
        // straight after, finishes the wallet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        wallet.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(wallet.isFinishing());
        wallet.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(wallet.isFinishing());
    }
}
