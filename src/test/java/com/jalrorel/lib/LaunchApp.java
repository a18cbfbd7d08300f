/*
 * Runs the app once under Robolectric with native graphics, starting the store through AppRule. It
 * prints the store's top issue, each list row's two titles and the title of any showing dialog. It
 * then lays out the screen at 480×800 and saves it as target/store.png.
 */
package com.jalrorel.lib;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatix.library.windowmanager.StoreActivity;
import com.jalrorel.arena.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start: runs the launcher against the API server stand-in and prints what the store
 * screen shows. Not a test; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void start() throws Exception {
        StoreActivity store = AppRule.startStore();

        System.out.println("== Store screen ==");
        System.out.println("Top issue: " + text(store, R.id.title) + " | " + text(store, R.id.description));
        ListView list = store.findViewById(R.id.list);
        // Footer views are left out of the count, and a row is only printed when at least one of
        // its titles is non-empty.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String left = text(row.findViewById(R.id.left_item));
            String right = text(row.findViewById(R.id.right_item));
            if (left.length() > 0 || right.length() > 0) {
                System.out.println("Row " + (i + 1) + ": " + left + " | " + right);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The dialog's title comes from its own dialog_title view.
            System.out.println("Dialog on top: " + ((TextView) dialog.findViewById(R.id.dialog_title)).getText());
        }

        View root = store.getWindow().getDecorView();
        // The screen is laid out at a fixed 480×800. After one looper pass runs posted work, it is
        // measured and laid out again so that work is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        AppRule.waitFor(() -> true);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // The bitmap matches the layout size, and NATIVE graphics mode makes draw write real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there.
        try (FileOutputStream out = new FileOutputStream("target/store.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/store.png");
    }

    private static String text(StoreActivity store, int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    private static String text(View group) {
        // A null group or a missing title view both yield an empty string, which the caller treats
        // as no issue.
        if (group == null) {
            return "";
        }
        TextView title = group.findViewById(R.id.title);
        return title == null ? "" : title.getText().toString();
    }
}
