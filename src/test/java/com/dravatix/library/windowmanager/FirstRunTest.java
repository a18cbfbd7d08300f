/*
 * Checks the first-run sequence that starts with StoreActivity: a gender dialog, then an age
 * dialog, then a UAID saved in default shared preferences, then a push registration that the fake
 * server records. UAID and registration arrive asynchronously, so the tests poll for them with
 * AppRule.waitFor. The last two tests seed stored state first and check that the dialogs, and
 * where fitting the registration, are skipped.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravatix.library.DEFINE;
import com.jalrorel.arena.R;
import com.jalrorel.lib.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Rule
    public AppRule app = new AppRule();

    /**
     * The app context's default preferences are where the tests read UAID, registration id, gender
     * and age group under DEFINE's keys.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppRule.context());
    }

    /**
     * Answers male and then the 20s group. The age button exists only once the AgeDialog has
     * replaced the gender dialog, which is why the helper waits in between.
     */
    private static void answerDialogs() {
        ShadowDialog.getLatestDialog().findViewById(R.id.male).performClick();
        AppRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AgeDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.age20).performClick();
    }

    @Test
    public void genderThenAgeThenUaidThenPushRegistration() {
        AppRule.startStore();

        Dialog gender = ShadowDialog.getLatestDialog();
        assertTrue(gender instanceof GenderDialog);
        gender.findViewById(R.id.female).performClick();
        AppRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AgeDialog);
        // Choosing a gender alone does not yet produce a UAID; the UAID comes after the age
        // choice.
        assertTrue(DEFINE.getUaid().isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.age30).performClick();

        // Registration is the last step, so once an id is stored the UAID, gender "F" and age "30"
        // must already be saved.
        AppRule.waitFor(() -> prefs().getString(DEFINE.STRING_REGISTRATION_ID, "").length() > 0);
        assertTrue(prefs().getString(DEFINE.STRING_UAID, "").startsWith("U"));
        assertEquals("F", prefs().getString(DEFINE.STRING_GENDER, ""));
        assertEquals("30", prefs().getString(DEFINE.STRING_AGE_GROUP, ""));
        assertTrue(app.server.registrations.contains(prefs().getString(DEFINE.STRING_REGISTRATION_ID, "")));
    }

    @Test
    public void eachUaidRequestGetsANewUaid() {
        AppRule.startStore();
        answerDialogs();
        AppRule.waitFor(() -> prefs().getString(DEFINE.STRING_UAID, "").length() > 0);
        String first = DEFINE.getUaid();

        // Clearing the UAID and starting the store again brings the dialogs back. The wait needs
        // both the preference and DEFINE's value to be non-empty before the two UAIDs are
        // compared.
        DEFINE.setUaid("", true);
        AppRule.startStore();
        answerDialogs();
        AppRule.waitFor(() -> !prefs().getString(DEFINE.STRING_UAID, "").isEmpty() && !DEFINE.getUaid().equals(""));

        assertNotEquals(first, DEFINE.getUaid());
    }

    @Test
    public void aStoredUaidAndRegistrationMeanNoDialogsAndNoRegistration() throws Exception {
        AppRule.registered();

        AppRule.startStore();
        // The negative checks can only fail if the first-run work has had time to run. The sleep
        // plus a flushing waitFor give it that time before the test asserts that no gender dialog
        // appeared and no registration happened.
        Thread.sleep(200);
        AppRule.waitFor(() -> true);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof GenderDialog);
        assertTrue(app.server.registrations.isEmpty());
    }

    @Test
    public void aStoredUaidWithoutRegistrationRegistersWithoutDialogs() {
        // With a UAID but no registration, the store registers exactly once without asking
        // anything. The id it stores matches the one the server recorded.
        DEFINE.setUaid("U-test", true);

        AppRule.startStore();

        AppRule.waitFor(() -> app.server.registrations.size() == 1);
        assertFalse(ShadowDialog.getLatestDialog() instanceof GenderDialog);
        assertEquals(app.server.registrations.iterator().next(), DEFINE.getRegistrationId());
    }
}
