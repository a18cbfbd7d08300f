/*
 * Shows the image at the "file" path and fills the text with the title and message extras joined
 * by a newline. Send picks the handler from "type" and posts the edited text with the image. The
 * activity stays open until the listener reports, then shows a toast and closes. Any other click
 * closes at once.
 */
package com.dravatix.viewer;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.SnsHandler;
import com.dravatix.sns.TwitterHandler;
import com.jalrorel.arena.R;

/**
 * The share editor: the cover and an editable text of the title and message. Send posts it to
 * Facebook ("type" 0) or Twitter (1) and tells the outcome; cancel closes.
 */
public class N2GViewerShareActivity extends Activity implements View.OnClickListener {

    private EditText content;
    private String file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_res_layout_share_editor);

        file = getIntent().getStringExtra("file");
        ((ImageView) findViewById(R.id.iv_thumb)).setImageBitmap(BitmapFactory.decodeFile(file));
        content = (EditText) findViewById(R.id.et_content);
        content.setText(getIntent().getStringExtra("title") + "\n" + getIntent().getStringExtra("message"));
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send) {
            // 0 selects Facebook; every other value of "type" selects Twitter.
            SnsHandler sns = getIntent().getIntExtra("type", 0) == 0 ? FacebookHandler.getInstance(this) : TwitterHandler.getInstance(this);
            sns.post(content.getText().toString(), file, new SnsHandler.SnsListener() {
                public void onComplete(boolean success) {
                    // Uses the application context because the activity finishes right after the
                    // toast is shown.
                    Toast.makeText(getApplicationContext(), success ? R.string.share_alert : R.string.share_fail, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } else {
            finish();
        }
    }
}
