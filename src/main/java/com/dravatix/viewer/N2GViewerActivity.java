/*
 * Builds the page list from the names of the plain files in the issue's content directory and
 * keeps current as the index of the page on screen. showPage loads one file into the web view and
 * moves the counter and seek bar to it. Changes of the seek bar lead back into showPage. finish is
 * overridden to attach the result, so the back button and every other path through finish return
 * it.
 */
package com.dravatix.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravatix.library.dbmanager.Issue;
import com.dravatix.sdk.view.N2GWebView;
import com.jalrorel.arena.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows an installed issue's pages one at a time, from the "pageName" extra ("" for the first).
 * The seek bar moves between pages. On leaving, the result carries the issue id, the last page
 * shown and the page count.
 */
public class N2GViewerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    private Issue issue;
    private final ArrayList<String> pages = new ArrayList<String>();
    private int current = 0;
    private N2GWebView webView;
    private TextView pageNumber;
    private SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_res_layout_viewer_main);

        issue = getIntent().getParcelableExtra("issue");
        File[] files = new File(issue.getMyContentPath()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    pages.add(file.getName());
                }
            }
        }
        // Page order is plain string order of the file names; for example "p10" sorts before "p2".
        Collections.sort(pages);

        webView = (N2GWebView) findViewById(R.id.pager_main);
        pageNumber = (TextView) findViewById(R.id.tv_page_number);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The bar's range, 0 to count - 1, matches the page indexes, and is 0 when there are no
        // pages.
        seekBar.setMax(Math.max(pages.size() - 1, 0));
        seekBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.btn_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // indexOf gives -1 for "" or an unknown name, which Math.max turns into the first page.
        showPage(Math.max(pages.indexOf(getIntent().getStringExtra("pageName")), 0));
    }

    private void showPage(int index) {
        // With no pages, nothing is loaded and current stays 0.
        if (pages.isEmpty()) {
            return;
        }
        current = index;
        webView.loadUrl("file://" + new File(issue.getMyContentPath(), pages.get(index)).getAbsolutePath());
        pageNumber.setText((index + 1) + " / " + pages.size());
        // setProgress calls onProgressChanged, but current already equals index, so the page is
        // not loaded twice. This is why current is set first.
        seekBar.setProgress(index);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // The comparison with current skips the callback caused by showPage's own setProgress.
        if (progress != current) {
            showPage(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        result.putExtra("issueId", issue.getIssueId());
        // The last page shown is returned by file name, or "" when there are no pages.
        result.putExtra("pageName", pages.isEmpty() ? "" : pages.get(current));
        result.putExtra("pageCount", pages.size());
        setResult(RESULT_OK, result);
        super.finish();
    }
}
