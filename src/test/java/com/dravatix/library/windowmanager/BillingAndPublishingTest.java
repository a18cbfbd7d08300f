/*
 * Tests the purchase, subscription and publishing-request flows of the store screens under
 * Robolectric. Each test taps views and then checks three things: which drawable resource a button
 * shows, the latest toast text, and the next activity that was started. AppRule gives every test a
 * fake server (app.server). That server holds per-issue fields, can hold its answers behind a
 * Semaphore, and records the issues it publishes. The purchase tests flip state through
 * N2GBillingHandler.setPurchased. The publishing tests switch on the static DEFINE.DEF_CHECK_APP
 * flag and depend on the @After hook to switch it off again.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.IssueHandler;
import com.jalrorel.arena.R;
import com.jalrorel.lib.AppRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class BillingAndPublishingTest {

    /**
     * The exact toast text expected whenever a purchase or subscription attempt is turned down.
     * Every comparison against it is an equals check, so any change to the app's wording must be
     * copied here.
     */
    private static final String REFUSED = "Purchases are not available here.";

    @Rule
    public AppRule app = new AppRule();

    @Before
    public void firstRunDone() {
        // With a stored UAID and registration, the store starts without the gender and age dialogs
        // and without a push registration, as FirstRunTest checks. Without this, those dialogs
        // would become the latest dialog and upset the dialog and toast assertions.
        AppRule.registered();
    }

    @After
    public void leaveCheckAppMode() {
        // DEF_CHECK_APP is a static field, so it lives on across tests in the same JVM. Resetting
        // it after every test, passed or failed, keeps check-app mode out of the tests that
        // follow.
        DEFINE.DEF_CHECK_APP = false;
    }

    /**
     * Reads the resource id that the ImageView's current drawable was created from, using
     * Robolectric's drawable shadow. Button states such as buy, download, show me and request
     * publishing are told apart by comparing this id with R.drawable constants. Any view that is
     * not an ImageView throws ClassCastException here.
     */
    private static int image(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aChargedIssueIsRefusedUntilATestBuysIt() throws Exception {
        // Marking issue 1006 as charged on the fake server before the store starts makes the top
        // issue load in the buy state.
        app.server.issue("1006").put("charged_item", "Y");
        StoreActivity store = AppRule.startStore();
        View top = store.findViewById(R.id.button);
        assertEquals(R.drawable.selector_main_btn_buy, image(top));

        // Tapping buy only shows the refusal toast: the button keeps the buy drawable and nothing
        // is bought.
        top.performClick();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.selector_main_btn_buy, image(top));
        // Calling the viewer launcher directly for the first stored issue also starts no activity,
        // so an unbought charged issue cannot be opened by this route either.
        DEFINE.startViewerForResult(store, IssueHandler.me().getDbList().get(0));
        assertNull(shadowOf(store).getNextStartedActivity());

        // The test re-checks the button only after onResume, which is where it expects the store
        // to pick up the new purchase. The store then moves from download to show me once
        // AppRule.downloadTopIssue has finished.
        N2GBillingHandler.getInstance().setPurchased(store, "1006");
        store.onResume();
        assertEquals(R.drawable.button_contents_txt_download, image(top));
        AppRule.downloadTopIssue(store);
        store.onResume();
        assertEquals(R.drawable.button_contents_txt_showme, image(top));
    }

    @Test
    public void aChargedIssueShowsBuyOnRowsWalletAndDetailUntilTheMediaIsBought() {
        // This test sets no per-issue charged flag. The buy state here comes from the media-level
        // purchase, which is switched later with DEF_MEDIA_ID.
        StoreActivity store = AppRule.startStore();
        ListView list = store.findViewById(R.id.list);
        // getView(position, null, parent) builds a new row from the adapter's current data. Each
        // row holds two issues, left_item and right_item, and row 0's left item is the top entry
        // of the list.
        View row = list.getAdapter().getView(0, null, list).findViewById(R.id.left_item);
        assertEquals(R.drawable.selector_main_btn_buy, image(row.findViewById(R.id.button)));
        row.findViewById(R.id.button).performClick();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(store).getNextStartedActivity());

        row.findViewById(R.id.cover).performClick();
        // The intent recorded from the cover tap is replayed through
        // Robolectric.buildActivity(...).setup(), which creates and resumes the detail screen.
        IssueDetailActivity detail = Robolectric.buildActivity(IssueDetailActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        assertEquals(R.drawable.selector_main_btn_buy, image(detail.findViewById(R.id.button)));

        store.findViewById(R.id.wallet).performClick();
        StoreWalletActivity wallet = Robolectric.buildActivity(StoreWalletActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        ListView walletList = wallet.findViewById(R.id.list_wallet);
        // Clicking wallet entry 1 selects that issue, and its state fills the wallet's shared
        // button.
        walletList.getAdapter().getView(1, null, walletList).performClick();
        assertEquals(R.drawable.selector_main_btn_buy, image(wallet.findViewById(R.id.button)));

        // Once the media is bought, a list row rebuilt from the adapter shows download with no
        // resume. The wallet's button changes only after its entry is clicked again.
        N2GBillingHandler.getInstance().setPurchased(store, DEFINE.DEF_MEDIA_ID);
        assertEquals(R.drawable.button_contents_txt_download, image(list.getAdapter().getView(0, null, list).findViewById(R.id.left_item).findViewById(R.id.button)));
        walletList.getAdapter().getView(1, null, walletList).performClick();
        assertEquals(R.drawable.button_contents_txt_download, image(wallet.findViewById(R.id.button)));
        wallet.findViewById(R.id.button).performClick();
        // The wallet's download button hands the download to StorageActivity.
        Intent download = shadowOf(wallet).getNextStartedActivity();
        assertEquals(StorageActivity.class.getName(), download.getComponent().getClassName());
    }

    @Test
    public void subscriptionsAreRefusedAndTheStorePageOpens() {
        StoreActivity store = AppRule.startStore();
        View subscribe = store.findViewById(R.id.btn_subscription);
        assertEquals(View.VISIBLE, subscribe.getVisibility());

        // Dialog items 0 and 1 are both purchase choices and both are refused. The toast is reset
        // on each pass so that the second pass cannot pass on the first pass's toast.
        for (int item = 0; item < 2; item++) {
            ShadowToast.reset();
            subscribe.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        }
        // Neither refused attempt marked the media as purchased.
        assertFalse(N2GBillingHandler.getInstance().isMediaPurchased(store, DEFINE.DEF_MEDIA_ID));

        subscribe.performClick();
        // Item 2 opens the market page, so the started intent's data must equal
        // DEF_MAGAZINE_MARKET_URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(DEFINE.DEF_MAGAZINE_MARKET_URI, shadowOf(store).getNextStartedActivity().getDataString());

        subscribe.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // An always-true waitFor is used before checks that depend on work posted by the click.
        // After item 3 the dialog is closed and no activity has started.
        AppRule.waitFor(() -> true);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(store).getNextStartedActivity());

        store.findViewById(R.id.wallet).performClick();
        StoreWalletActivity wallet = Robolectric.buildActivity(StoreWalletActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        // The wallet's subscription button opens the same choice dialog, and item 1 is refused
        // there as well.
        wallet.findViewById(R.id.btn_subscription).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkAppModePublishesTheTopIssueOnce() {
        DEFINE.DEF_CHECK_APP = true;
        StoreActivity store = AppRule.startStore();
        View request = store.findViewById(R.id.request);
        // In check-app mode the banner ad is hidden and the request button is shown with its
        // request-publishing drawable.
        assertEquals(View.GONE, store.findViewById(R.id.banner_ad).getVisibility());
        assertEquals(View.VISIBLE, request.getVisibility());
        assertEquals(R.drawable.button_contents_txt_request_publishing, image(request));

        request.performClick();
        assertEquals(store.getString(R.string.request_publish_body), AppRule.message());
        // The gate starts with zero permits before the confirming press, so the server holds its
        // answer and the progress dialog can be checked while the request is pending.
        // BUTTON_NEGATIVE is the button that sends the request here.
        app.server.answerGate = new Semaphore(0);
        AppRule.press(AlertDialog.BUTTON_NEGATIVE);
        // The request is held at the server while the store shows its progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.server.published.isEmpty());
        // One permit lets the server answer. The wait ends once the latest dialog is no longer the
        // progress dialog, meaning the result dialog has replaced it.
        app.server.answerGate.release();
        AppRule.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        assertEquals(store.getString(R.string.request_publish_ok), AppRule.message());
        // A successful request records 1006 as published on the server, sets the stored status to
        // "OK" and switches the button to complete publishing.
        assertTrue(app.server.published.contains("1006"));
        assertEquals("OK", IssueHandler.me().getOneIssueFromDB(store, "1006").getStatus());
        assertEquals(R.drawable.button_contents_txt_complete_publishing, image(request));

        // A second tap only says the issue is already published, and the server still has exactly
        // one publish.
        request.performClick();
        assertEquals(store.getString(R.string.already_published), AppRule.message());
        assertEquals(1, app.server.published.size());
    }

    @Test
    public void aRefusedPublishingRequestAsksToTryAgain() throws Exception {
        DEFINE.DEF_CHECK_APP = true;
        StoreActivity store = AppRule.startStore();
        // The server's status for 1006 is set to "OK" after the store has loaded its own copy. The
        // test expects the request to be refused in this case, leaving the local status at "CF"
        // and the button back at request publishing.
        app.server.issue("1006").put("status", "OK");

        store.findViewById(R.id.request).performClick();
        AppRule.press(AlertDialog.BUTTON_NEGATIVE);
        AppRule.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        assertEquals(store.getString(R.string.request_publish_again), AppRule.message());
        assertEquals("CF", IssueHandler.me().getOneIssueFromDB(store, "1006").getStatus());
        assertEquals(R.drawable.button_contents_txt_request_publishing, image(store.findViewById(R.id.request)));
    }
}
