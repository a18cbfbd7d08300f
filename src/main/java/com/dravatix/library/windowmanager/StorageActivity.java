/*
 * Keeps the shelf in two parallel lists, issueList and statusList, which hold the same issue at
 * the same index and are handed to StorageAdapter. onCreate fills them from the database and from
 * the "download_issue" extra, then starts that issue's download. Each download runs on its own
 * Download thread, kept in the static downloads map by issue id. The thread reports through show,
 * which runs setState on the UI thread against the most recently created shelf, so a reopened
 * shelf still receives updates. setState drops a download from the map once a final state arrives,
 * and only then can startDownload run that issue again.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.windowmanager.adapter.StorageAdapter;
import com.jalrorel.arena.R;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The library shelf: the issues that are downloaded or whose download was stopped. The issue in
 * the "download_issue" extra is downloaded with its progress shown, then unpacked and stored.
 * Tapping a downloading issue stops it, tapping it again continues; a done issue opens in the
 * viewer; in delete mode an issue's content can be removed.
 */
public class StorageActivity extends Activity implements View.OnClickListener {

    /**
     * States stored in statusList and sent to the adapter. READY covers an issue that is not
     * running, whether it was never started, stopped or failed.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_INSTALLING = 3;
    private static final int STATE_DONE = 4;

    /**
     * Every add, set and remove touches issueList and statusList together at the same index, so
     * the two lists stay aligned.
     */
    private final ArrayList<Issue> issueList = new ArrayList<Issue>();
    private final ArrayList<Integer> statusList = new ArrayList<Integer>();
    /** The running downloads by issue id; they go on when the shelf is left. */
    private static final HashMap<String, Download> downloads = new HashMap<String, Download>();
    /** The shelf opened last, on which the running downloads show their state. */
    private static StorageActivity shelf;
    private StorageAdapter adapter;
    private ImageButton editBT;
    private ImageButton storeBT;
    /**
     * Toggled by the edit button and passed to the adapter.
     */
    private boolean deleteMode = false;

    /** True while any download or install is running. */
    public static boolean isDownloadingProgressed() {
        // Entries are removed only in setState, after a final state has been posted to the UI
        // thread, so this stays true until then.
        return !downloads.isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_activity);
        // Download threads started by an earlier shelf report to this instance from now on.
        shelf = this;

        // An issue whose content path checks out is DONE. Every other issue, such as one whose
        // download was stopped, starts as READY.
        for (Issue issue : IssueHandler.me().getDbListWithDownloadedIssues()) {
            issueList.add(issue);
            statusList.add(FileManager.isValidIssuePath(issue.getMyContentPath()) ? STATE_DONE : STATE_READY);
        }
        // The issue to download replaces its own shelf entry, or goes to the front when it is not
        // on the shelf yet. Its state is READY until startDownload marks it.
        Issue download = getIntent().getParcelableExtra("download_issue");
        if (download != null) {
            int index = indexOf(download.getIssueId());
            if (index < 0) {
                issueList.add(0, download);
                statusList.add(0, STATE_READY);
            } else {
                issueList.set(index, download);
                statusList.set(index, STATE_READY);
            }
        }

        // Each listener reads its Issue from the tag of the tapped view.
        adapter = new StorageAdapter(this, downloadClickListener, stopClickListener, deleteClickListener, viewClickListener,
                issueList, statusList, columns());
        ((ListView) findViewById(R.id.storage_list)).setAdapter(adapter);
        editBT = (ImageButton) findViewById(R.id.edit);
        editBT.setOnClickListener(this);
        storeBT = (ImageButton) findViewById(R.id.go_store);
        storeBT.setOnClickListener(this);

        // Downloads still running from an earlier shelf show as DOWNLOADING at 0% until their next
        // progress report.
        for (Download running : downloads.values()) {
            setState(running.issue, STATE_DOWNLOADING, 0);
        }
        // Runs after the adapter exists, because startDownload calls setState, which updates the
        // adapter.
        if (download != null) {
            startDownload(download);
        }
    }

    private int columns() {
        // Landscape shows 6 columns, portrait 4.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 4;
    }

    /**
     * Linear search by issue id, returning -1 when the issue is not on the shelf.
     */
    private int indexOf(String issueId) {
        for (int i = 0; i < issueList.size(); i++) {
            if (issueList.get(i).getIssueId().equals(issueId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new orientation and redraws; the lists are left as
        // they are.
        adapter.setColumnCount(columns());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == editBT.getId()) {
            deleteMode = !deleteMode;
            adapter.setDeleteState(deleteMode);
            adapter.notifyDataSetChanged();
        } else if (v.getId() == storeBT.getId()) {
            // Running downloads keep going after the shelf closes, since they live in the static
            // map and not in this instance.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DEFINE.writeViewerResult(requestCode, resultCode, data);
    }

    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            startDownload((Issue) v.getTag());
        }
    };

    private final View.OnClickListener stopClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Only sets the flag. The thread sees it after its next read and ends as READY,
            // keeping the partial file so a later tap can continue it.
            Download download = downloads.get(((Issue) v.getTag()).getIssueId());
            if (download != null) {
                download.stopped = true;
            }
        }
    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A running download of this issue is told to stop before the database entry and
            // content are deleted.
            Issue issue = (Issue) v.getTag();
            Download download = downloads.get(issue.getIssueId());
            if (download != null) {
                download.stopped = true;
            }
            ArrayList<Issue> one = new ArrayList<Issue>();
            one.add(issue);
            IssueHandler.me().deleteManyIssues(getApplicationContext(), one);
            // Removes the entry from both lists at the same index so they stay aligned.
            int index = indexOf(issue.getIssueId());
            issueList.remove(index);
            statusList.remove(index);
            adapter.deleteItemView(issue.getIssueId());
            adapter.notifyDataSetChanged();
        }
    };

    private final View.OnClickListener viewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            DEFINE.startViewerForResult(StorageActivity.this, (Issue) v.getTag());
        }
    };

    private void startDownload(Issue issue) {
        // A second start of an issue that is already running does nothing. The map entry is
        // cleared only by a final setState.
        if (downloads.containsKey(issue.getIssueId())) {
            return;
        }
        // The issue is stored as stopped before the thread starts. Only a finished download clears
        // the flag, at the end of download(), so an interrupted one stays marked.
        issue.setDownloadStopped("Y");
        IssueHandler.me().updateOneIssue(getApplicationContext(), issue);
        Download download = new Download(issue);
        downloads.put(issue.getIssueId(), download);
        setState(issue, STATE_DOWNLOADING, 0);
        download.start();
    }

    /**
     * Records the issue's state for cells built later and shows it in the cell built now. A
     * download counts as running until its final state is shown.
     */
    private void setState(Issue issue, int state, int percent) {
        // DONE and READY are final: the entry leaves the map, so isDownloadingProgressed can turn
        // false and startDownload may run the issue again.
        if (state != STATE_DOWNLOADING && state != STATE_INSTALLING) {
            downloads.remove(issue.getIssueId());
        }
        int index = indexOf(issue.getIssueId());
        if (index >= 0) {
            statusList.set(index, state);
        }
        // The adapter is told even when the issue is not in this shelf's lists, for example when a
        // download started elsewhere is running.
        adapter.updateView(issue.getIssueId(), state, percent);
    }

    /**
     * Called from Download threads. It posts through this activity's UI thread but applies the
     * state to shelf, which may be a newer instance than the one that started the download.
     */
    private void show(final Issue issue, final int state, final int percent) {
        runOnUiThread(new Runnable() {
            public void run() {
                shelf.setState(issue, state, percent);
            }
        });
    }

    /**
     * Fetches the content zip into a partial file, continuing one that a stopped download left,
     * then unpacks it into the issue's content directory.
     */
    private class Download extends Thread {
        private final Issue issue;
        /**
         * volatile so that the flag set on the UI thread is seen by the download thread.
         */
        volatile boolean stopped = false;

        Download(Issue issue) {
            this.issue = issue;
        }

        @Override
        public void run() {
            // The finally block always shows one final state: DONE on success, READY on a stop, an
            // error or an exception. That call also removes the entry from downloads.
            int state = STATE_READY;
            try {
                state = download() ? STATE_DONE : STATE_READY;
            } catch (Exception e) {
                state = STATE_READY;
            } finally {
                show(issue, state, 0);
            }
        }

        private boolean download() throws Exception {
            // The partial file is named by issue id, e.g. "123.zip.part". Its length, 0 when the
            // file does not exist, is the number of bytes a stopped download already saved.
            File part = new File(DEFINE.DEF_MAGAZINE_DIRECTORY, issue.getIssueId() + ".zip.part");
            long have = part.length();
            // Asks the server to resume from the saved byte count, e.g. "?from=5000".
            HttpResponse response = new RequestSender().sendRequestForDataReceive(issue.getContentUrl() + "?from=" + have);
            Header from = response.getFirstHeader("X-Content-From");
            // The download continues only when X-Content-From confirms the same offset; otherwise
            // it starts over at 0. A value that is not a number throws here, and run turns that
            // into READY.
            if (from == null || Long.parseLong(from.getValue()) != have) {
                have = 0;
            }
            Header version = response.getFirstHeader("X-Content-Version");
            // The total is the bytes already saved plus this response's length. Example: 5000
            // saved and 15000 to come give 20000, so after 5000 more bytes the progress is
            // 10000*100/20000 = 50%.
            long total = have + response.getEntity().getContentLength();
            InputStream is = response.getEntity().getContent();
            // Appends when continuing and truncates when starting over, so old bytes are
            // overwritten.
            OutputStream os = new FileOutputStream(part, have > 0);
            int lastPercent = -1;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) > 0) {
                    // Checked after each read. Returning false leaves the bytes written so far in
                    // the partial file, and finally still closes both streams.
                    if (stopped) {
                        return false;
                    }
                    os.write(buffer, 0, n);
                    have += n;
                    // Math.max keeps the divisor at least 1 when the total is 0.
                    int percent = (int) (have * 100 / Math.max(total, 1));
                    // Posts to the UI only when the whole percent changes, not once per 8 KB
                    // buffer.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        show(issue, STATE_DOWNLOADING, percent);
                    }
                }
            } finally {
                os.close();
                is.close();
            }

            show(issue, STATE_INSTALLING, 100);
            String dir = DEFINE.DEF_MAGAZINE_DIRECTORY + issue.getIssueId() + "/";
            // The old content directory is removed first because the viewer treats every file in
            // it as a page, so no file from an earlier install may remain.
            FileManager.me().deleteDirectory(dir);
            FileManager.me().unzip(new FileInputStream(part), dir);
            // The partial file is deleted only after unzip returns. If unzip throws, the file is
            // kept for a later attempt.
            part.delete();

            issue.setMyContentPath(dir);
            // The content version comes from the X-Content-Version header, or is "" when the
            // header is absent.
            issue.setMyContentVersion(version == null ? "" : version.getValue());
            // Clearing the stopped flag marks the issue as complete in the database.
            issue.setDownloadStopped("");
            IssueHandler.me().updateOneIssue(getApplicationContext(), issue);
            return true;
        }
    }
}
