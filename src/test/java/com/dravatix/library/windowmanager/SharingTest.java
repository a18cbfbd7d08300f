/*
 * Tests sharing from the settings screen. For Facebook and Twitter, tapping a row logs in or opens
 * an SnsDialog offering share and log out. Share opens the N2GViewerShareActivity editor, whose
 * intent extra "type" picks the network. Login state lives in the FacebookHandler and
 * TwitterHandler instances. A sent post is saved as "last_post" in the per-network preferences
 * "sns_facebook" or "sns_twitter". The email row builds an ACTION_SEND intent for the newest issue
 * and does nothing when there are no issues or no network.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.TwitterHandler;
import com.dravatix.viewer.N2GViewerShareActivity;
import com.jalrorel.arena.R;
import com.jalrorel.lib.AppRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @Rule
    public AppRule app = new AppRule();

    @Before
    public void firstRunDone() {
        AppRule.registered();
    }

    /**
     * Opens settings through the store without checking the intent's target, unlike
     * InformationActivityTest's helper.
     */
    private InformationActivity settings() {
        StoreActivity store = AppRule.startStore();
        store.findViewById(R.id.information).performClick();
        return Robolectric.buildActivity(InformationActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
    }

    @Test
    public void signInThenShareToFacebookThroughTheEditor() {
        InformationActivity info = settings();
        assertFalse(FacebookHandler.getInstance(info).isLogged());

        // The first tap on a logged-out Facebook row logs in. The second tap opens the SnsDialog,
        // which now offers log out.
        info.findViewById(R.id.facebook_body).performClick();
        assertTrue(FacebookHandler.getInstance(info).isLogged());

        info.findViewById(R.id.facebook_body).performClick();
        Dialog sns = ShadowDialog.getLatestDialog();
        assertTrue(sns instanceof SnsDialog);
        assertEquals(info.getString(R.string.sns_logout), ((TextView) sns.findViewById(R.id.logintxt)).getText().toString());
        // Share closes the dialog and starts the editor with type 0 for Facebook; the next test
        // expects 1 for Twitter. The -1 default makes a missing extra fail the check.
        sns.findViewById(R.id.share).performClick();
        assertFalse(sns.isShowing());

        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(N2GViewerShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("type", -1));
        N2GViewerShareActivity editor = Robolectric.buildActivity(N2GViewerShareActivity.class, intent).setup().get();
        assertNotNull(((ImageView) editor.findViewById(R.id.iv_thumb)).getDrawable());
        EditText content = editor.findViewById(R.id.et_content);
        // The prefilled text contains "Arena" followed by the issue title. The text is passed as
        // the failure message so a mismatch prints what the editor actually showed.
        assertTrue(content.getText().toString(), content.getText().toString().contains("Arena Arena December"));
        content.append(" Great issue!");

        // Sending toasts share_alert and closes the editor. The saved post must hold both the
        // appended words and the cover file name 1006_l.png.
        editor.findViewById(R.id.btn_send).performClick();
        assertEquals(editor.getString(R.string.share_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        String post = info.getSharedPreferences("sns_facebook", Context.MODE_PRIVATE).getString("last_post", "");
        assertTrue(post, post.contains("Great issue!") && post.contains("1006_l.png"));
    }

    @Test
    public void twitterLogoutSignsOutAndCancelClosesTheEditor() {
        InformationActivity info = settings();
        // Twitter is logged in directly through its handler, so the first row tap opens the dialog
        // and not a login.
        TwitterHandler.getInstance(info).login(info, null);

        info.findViewById(R.id.twitter_body).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("type", -1));
        N2GViewerShareActivity editor = Robolectric.buildActivity(N2GViewerShareActivity.class, intent).setup().get();
        // Cancel closes the editor without posting, so last_post keeps its empty default.
        editor.findViewById(R.id.btn_cancel).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("", info.getSharedPreferences("sns_twitter", Context.MODE_PRIVATE).getString("last_post", ""));

        info.findViewById(R.id.twitter_body).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_out).performClick();
        assertFalse(TwitterHandler.getInstance(info).isLogged());
    }

    @Test
    public void withoutNetworkTheRowsOnlySayTheyCannotConnect() {
        InformationActivity info = settings();
        // network(-1) is the value these tests use for no connection at all.
        AppRule.network(-1);

        info.findViewById(R.id.facebook_body).performClick();
        AppRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast is matched by prefix only. Facebook stays logged out, and the email row starts
        // nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("네트워크에 접속할 수 없습니다"));
        assertFalse(FacebookHandler.getInstance(info).isLogged());
        info.findViewById(R.id.email_body).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void emailSendsTheLatestIssueWithTheMarketLinkAndCover() {
        InformationActivity info = settings();

        info.findViewById(R.id.email_body).performClick();

        Intent send = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("[Arena Arena December]", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(DEFINE.DEF_MAGAZINE_HTTP_URI));
        assertEquals("file://" + DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + "1006_l.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void emailWithNoIssuesDoesNothing() throws Exception {
        // Emptying the catalogue before the store starts leaves no latest issue, so the email row
        // starts no activity.
        app.emptyCatalogue();
        StoreActivity store = AppRule.startStore();
        store.findViewById(R.id.information).performClick();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();

        info.findViewById(R.id.email_body).performClick();

        assertNull(shadowOf(info).getNextStartedActivity());
    }
}
