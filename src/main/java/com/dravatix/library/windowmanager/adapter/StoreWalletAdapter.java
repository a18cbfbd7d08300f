/*
 * Supplies the wallet's rows from IssueHandler's database list, which is read at construction and
 * again by updateList. Each getView inflates a new row. The row shows the stored small cover when
 * it was saved for the issue's current url and the file checks out. Otherwise it shows the default
 * cover and, the first time only, sends the issue to the handler so the cover can be fetched. The
 * requested set stops a redrawn row from sending again.
 */
package com.dravatix.library.windowmanager.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.windowmanager.StoreWalletActivity;
import com.jalrorel.arena.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The wallet's list: one issue a row, tagged with its issue. A missing small cover is asked for
 * once, as GET_ISSUE_SMALL_COVERS carrying the issue.
 */
public class StoreWalletAdapter extends BaseAdapter {

    private final Activity activity;
    private final OnClickListener listener;
    private final Handler handler;
    /**
     * Ids of issues whose cover was already asked for. The set is never cleared, so each issue is
     * asked for at most once per adapter.
     */
    private final HashSet<String> requested = new HashSet<String>();
    private ArrayList<Issue> issueList;

    public StoreWalletAdapter(Activity activity, OnClickListener listener, Handler handler) {
        this.activity = activity;
        this.listener = listener;
        this.handler = handler;
        issueList = IssueHandler.me().getDbList();
    }

    /**
     * Re-reads the list; the rows change only once notifyDataSetChanged is called.
     */
    public void updateList() {
        issueList = IssueHandler.me().getDbList();
    }

    @Override
    public int getCount() {
        return issueList.size();
    }

    @Override
    public Object getItem(int position) {
        return issueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Issue issue = issueList.get(position);
        // convertView is not reused, so each call builds a new row.
        View row = activity.getLayoutInflater().inflate(R.layout.wallet_item, parent, false);
        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(issue.getIssueName());
        title.setTypeface(DEFINE.nanum_bold_face);
        TextView description = (TextView) row.findViewById(R.id.description);
        description.setText(issue.getIssueDesc());
        description.setTypeface(DEFINE.nanum_face);

        ImageView cover = (ImageView) row.findViewById(R.id.cover);
        // Both checks must pass: the stored path must belong to the current cover url, and the
        // file must be valid. A changed url or a missing file falls back to the default cover.
        if (FileManager.isEqualCoverPath(issue.getSmallCoverUrl(), issue.getMySmallCoverPath())
                && FileManager.isValidCoverPath(issue.getMySmallCoverPath())) {
            cover.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMySmallCoverPath()));
        } else {
            cover.setImageResource(R.drawable.main_contents_cover_default);
            // HashSet.add returns false when the id is already there, so the waiting indicator and
            // the message appear only on the first draw.
            if (requested.add(issue.getIssueId())) {
                row.findViewById(R.id.waiting_cover).setVisibility(View.VISIBLE);
                handler.sendMessage(Message.obtain(handler, StoreWalletActivity.GET_ISSUE_SMALL_COVERS, issue));
            }
        }

        // The listener finds the issue through this tag.
        row.setTag(issue);
        row.setOnClickListener(listener);
        return row;
    }
}
