/*
 * Tests the settings screen reached through the store's information button. It covers the
 * collapsible settings panel, checkboxes whose values go through DEFINE's stored settings, the
 * version labels, the market link and the cancel button. The push test turns notifications off and
 * on and follows the fake server's registrations, which hold one id or none.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.jalrorel.arena.R;
import com.jalrorel.lib.AppRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    @Rule
    public AppRule app = new AppRule();

    @Before
    public void firstRunDone() {
        AppRule.registered();
    }

    /** Opens the settings the way a user does: from the store's information button. */
    private InformationActivity openFromStore() {
        StoreActivity store = AppRule.startStore();
        store.findViewById(R.id.information).performClick();
        Intent intent = shadowOf(store).getNextStartedActivity();
        // Checking the target class before building turns a wrong button wiring into a clear
        // assertion failure instead of a later error.
        assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
    }

    private static String text(InformationActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowStoredValuesAndStoreChanges() {
        // The stored 3G notice is set to off before the screen opens, so the checkbox's first
        // state shows that it reads stored values.
        DEFINE.set3gNetworkNoti(false, true);
        InformationActivity info = openFromStore();

        // The settings panel stays hidden until the setting header is tapped.
        assertEquals(View.GONE, info.findViewById(R.id.set).getVisibility());
        info.findViewById(R.id.setting).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.set).getVisibility());

        CheckBox network3g = info.findViewById(R.id.check_network3g);
        CheckBox lastView = info.findViewById(R.id.check_magazine_save_view);
        assertFalse(network3g.isChecked());
        assertTrue(lastView.isChecked());
        network3g.performClick();
        lastView.performClick();
        // readSettingValue reloads the stored settings, so the checks that follow test what was
        // persisted and not just what was held in memory.
        DEFINE.readSettingValue();
        assertTrue(DEFINE.get3gNetworkNoti());
        assertFalse(DEFINE.getMagazineSaveLastView());

        // The labels combine a localized prefix with the version strings the test setup expects,
        // "1.0.0" for the current version and "1.1.0" for the newest.
        assertEquals(info.getString(R.string.current_version) + " 1.0.0", text(info, R.id.my_app_version));
        assertEquals(info.getString(R.string.newest_version) + " 1.1.0", text(info, R.id.my_newest_version));

        info.findViewById(R.id.my_market).performClick();
        assertEquals("market://details?id=com.jalrorel.arena", shadowOf(info).getNextStartedActivity().getDataString());

        info.findViewById(R.id.cancel).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void pushOffUnregistersAndOnRegistersAgain() {
        InformationActivity info = openFromStore();
        // Registration happens asynchronously after the store starts, so the test waits for it
        // before reading the first id.
        AppRule.waitFor(() -> app.server.registrations.size() == 1);
        String id = DEFINE.getRegistrationId();
        CheckBox push = info.findViewById(R.id.check_push);
        assertTrue(push.isChecked());

        // Turning push off removes the server's registration and clears the stored id. Turning it
        // back on registers again under a new id.
        push.performClick();
        AppRule.waitFor(() -> app.server.registrations.isEmpty() && DEFINE.getRegistrationId().isEmpty());
        DEFINE.readSettingValue();
        assertFalse(DEFINE.getPushNoti());

        push.performClick();
        AppRule.waitFor(() -> app.server.registrations.size() == 1 && !DEFINE.getRegistrationId().isEmpty());
        assertFalse(id.equals(DEFINE.getRegistrationId()));
        assertTrue(DEFINE.getPushNoti());
    }
}
