/*
 * Keeps issues in one SQLite table, one row per issue id, and mirrors the rows in dbList, which
 * synchronizeDBList rebuilds in descending release_date order. setPageCount fetches a page of the
 * server's list, copies each matching row's local fields into the server copy, and writes it back
 * with updateOneIssue. updateOneIssue replaces the whole row and any list entry with that id.
 * deleteManyIssues removes an issue's files through FileManager and blanks its local fields, but
 * keeps its row. All database reads and writes go through synchronized methods of the single
 * instance.
 */
package com.dravatix.library.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravatix.library.DEFINE;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The issues in SQLite, newest first, and the in-memory copy that getDbList() returns. Pages of
 * the server's issue list are merged in: server fields are refreshed, what this device keeps of
 * an issue (paths, installed version, last page) stays.
 */
public class IssueHandler {

    private static final String TABLE = "issues";
    /**
     * Column order matters: fromCursor reads by index, and toValues maps the first 24 names to the
     * 24 string fields in the same order, with page_count last and filled separately; issue_id is
     * first because onCreate makes it the primary key.
     */
    private static final String[] COLUMNS = {"issue_id", "issue_name", "issue_desc", "release_date", "charged_item",
            "event_badge", "status", "large_cover_url", "my_large_cover_path", "small_cover_url", "my_small_cover_path",
            "preview_url1", "my_preview_path1", "preview_url2", "my_preview_path2", "preview_url3", "my_preview_path3",
            "content_url", "my_content_path", "my_content_version", "remember_last_view", "viewer_major", "viewer_minor",
            "download_stopped", "page_count"};

    private static IssueHandler instance;

    /**
     * synchronizeDBList replaces this list rather than editing it, so a caller holding an older
     * getDbList result keeps that snapshot; updateOneIssue, though, sets entries in place.
     */
    private ArrayList<Issue> dbList = new ArrayList<Issue>();
    /**
     * The last server page that setPageCount merged; it stays 0 until one page brings issues.
     */
    private int pageCount = 0;
    /**
     * Keyed by application context, so each application gets one helper, and through it one
     * database connection, for as long as this instance lives.
     */
    private final HashMap<Context, SQLiteOpenHelper> helpers = new HashMap<Context, SQLiteOpenHelper>();

    public static synchronized IssueHandler me() {
        if (instance == null) {
            instance = new IssueHandler();
        }
        return instance;
    }

    /** The store belongs to one application: a new one starts from its own database and list. */
    private synchronized SQLiteDatabase db(Context context) {
        // With the application context, the activities of one app share one helper, and the helper
        // holds no reference to an activity.
        Context application = context.getApplicationContext();
        SQLiteOpenHelper helper = helpers.get(application);
        if (helper == null) {
            // The first call for an application drops any list and page count left from another
            // application's store, so the two never mix.
            dbList = new ArrayList<Issue>();
            pageCount = 0;
            helper = new SQLiteOpenHelper(application, "issues.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (issue_id TEXT PRIMARY KEY");
                    // Starts at 1 and stops before the last index because issue_id (index 0) and
                    // page_count (the last) get their own types; the 23 columns between them are
                    // text defaulting to "".
                    for (int i = 1; i < COLUMNS.length - 1; i++) {
                        sql.append(", ").append(COLUMNS[i]).append(" TEXT NOT NULL DEFAULT ''");
                    }
                    sql.append(", page_count INTEGER NOT NULL DEFAULT 0)");
                    db.execSQL(sql.toString());
                }

                // The version passed above is 1 and this method does nothing, so a change to
                // COLUMNS reaches an existing database only if the version and this method change
                // with it.
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            helpers.put(application, helper);
        }
        // getWritableDatabase opens the file on first use and runs onCreate when it is new; later
        // calls reuse the open connection.
        return helper.getWritableDatabase();
    }

    public ArrayList<Issue> getDbList() {
        return dbList;
    }

    /** The issues whose content is on disk or whose download was started. */
    public ArrayList<Issue> getDbListWithDownloadedIssues() {
        ArrayList<Issue> list = new ArrayList<Issue>();
        for (Issue issue : dbList) {
            // An issue counts when a content directory is recorded, or when downloadStopped is "Y"
            // even with no directory; the directory itself is not checked on disk.
            if (issue.getMyContentPath().length() > 0 || "Y".equals(issue.getDownloadStopped())) {
                list.add(issue);
            }
        }
        return list;
    }

    /** Reloads the in-memory list from the database. */
    public synchronized void synchronizeDBList(Context context) {
        ArrayList<Issue> list = new ArrayList<Issue>();
        // release_date is TEXT, so rows are ordered by string comparison; issue_id breaks ties, so
        // equal dates still come out in a fixed order.
        Cursor c = db(context).query(TABLE, COLUMNS, null, null, null, null, "release_date DESC, issue_id DESC");
        while (c.moveToNext()) {
            list.add(fromCursor(c));
        }
        c.close();
        // The new list is swapped in only after the cursor is fully read, so readers of dbList see
        // the whole old list or the whole new one.
        dbList = list;
    }

    public synchronized Issue getOneIssueFromDB(Context context, String issueId) {
        Cursor c = db(context).query(TABLE, COLUMNS, "issue_id = ?", new String[]{issueId}, null, null, null);
        // Returns null when no row has this id; a new Issue is built on each call, so changing it
        // leaves dbList alone until updateOneIssue.
        Issue issue = c.moveToFirst() ? fromCursor(c) : null;
        c.close();
        return issue;
    }

    /** Writes the issue to its row (inserting it when new) and to the in-memory list. */
    public synchronized void updateOneIssue(Context context, Issue issue) {
        // CONFLICT_REPLACE deletes any row with the same issue_id and inserts this one, so every
        // column takes the issue's values, blank ones included.
        db(context).insertWithOnConflict(TABLE, null, toValues(issue), SQLiteDatabase.CONFLICT_REPLACE);
        // Only entries already in the list are replaced; an issue new to the database shows up in
        // dbList after the next synchronizeDBList.
        for (int i = 0; i < dbList.size(); i++) {
            if (dbList.get(i).getIssueId().equals(issue.getIssueId())) {
                dbList.set(i, issue);
            }
        }
    }

    public void updateManyIssues(Context context, ArrayList<Issue> issues) {
        if (issues == null) {
            return;
        }
        // Loops over a copy, so the caller's list may change during the writes without breaking
        // the loop.
        for (Issue issue : new ArrayList<Issue>(issues)) {
            updateOneIssue(context, issue);
        }
    }

    /** Removes the downloaded content and the covers on disk of these issues; their rows stay. */
    public void deleteManyIssues(Context context, ArrayList<Issue> issues) {
        for (Issue issue : new ArrayList<Issue>(issues)) {
            if (issue.getMyContentPath().length() > 0) {
                FileManager.me().deleteDirectory(issue.getMyContentPath());
            }
            // Removes the partial download named <id>.zip.part in the magazine directory whether
            // or not it exists; deleteFile just returns false when the file is missing.
            FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_DIRECTORY, issue.getIssueId() + ".zip.part");
            String[] covers = {issue.getMyLargeCoverPath(), issue.getMySmallCoverPath(), issue.getMyPreviewPath1(),
                    issue.getMyPreviewPath2(), issue.getMyPreviewPath3()};
            for (String cover : covers) {
                // Only names that are set are deleted, each as a file inside the cover directory.
                if (cover.length() > 0) {
                    FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, cover);
                }
            }
            // Blanking the local fields and writing the row keeps the issue in the list with its
            // server fields, but getDbListWithDownloadedIssues no longer returns it.
            issue.setMyContentPath("");
            issue.setMyContentVersion("");
            issue.setDownloadStopped("");
            issue.setRememberLastView("");
            issue.setMyLargeCoverPath("");
            issue.setMySmallCoverPath("");
            issue.setMyPreviewPath1("");
            issue.setMyPreviewPath2("");
            issue.setMyPreviewPath3("");
            updateOneIssue(context, issue);
        }
    }

    /**
     * Asks the server for page `page` of the issue list and merges it into the database. Returns
     * false when the page brings no issues (or the request failed); the page count stays then.
     */
    public boolean setPageCount(Context context, int page) {
        // The network request runs on the calling thread and blocks it until the reply is parsed.
        ArrayList<Issue> issues = JSONParser.me().parseIssueList(new RequestSender().sendRequest(XMLMaker.me().RequestIssueList(page)));
        if (issues.isEmpty()) {
            return false;
        }
        for (Issue fromServer : issues) {
            // Example: a stored row has a content path and version "2.5", and the server copy has
            // both blank; after these copies the written row keeps the path and "2.5" and takes
            // the server's name, urls and status.
            Issue issue = getOneIssueFromDB(context, fromServer.getIssueId());
            if (issue != null) {
                fromServer.setMyLargeCoverPath(issue.getMyLargeCoverPath());
                fromServer.setMySmallCoverPath(issue.getMySmallCoverPath());
                fromServer.setMyPreviewPath1(issue.getMyPreviewPath1());
                fromServer.setMyPreviewPath2(issue.getMyPreviewPath2());
                fromServer.setMyPreviewPath3(issue.getMyPreviewPath3());
                fromServer.setMyContentPath(issue.getMyContentPath());
                fromServer.setMyContentVersion(issue.getMyContentVersion());
                fromServer.setRememberLastView(issue.getRememberLastView());
                fromServer.setDownloadStopped(issue.getDownloadStopped());
                fromServer.setPageCount(issue.getPageCount());
            }
            updateOneIssue(context, fromServer);
        }
        // Recorded only after every issue of the page has been written.
        pageCount = page;
        return true;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Stores what the viewer returned: the last page shown and the page count. */
    public synchronized void setResultIssueView(Context context, String issueId, String lastPageName, int count) {
        // When there is no row for this id, nothing is stored and the viewer's result is dropped.
        Issue issue = getOneIssueFromDB(context, issueId);
        if (issue != null) {
            issue.setRememberLastView(lastPageName);
            issue.setPageCount(count);
            updateOneIssue(context, issue);
        }
    }

    /**
     * Indexes follow COLUMNS because both queries pass COLUMNS as the projection; the setters turn
     * any null text into "".
     */
    private static Issue fromCursor(Cursor c) {
        Issue issue = new Issue();
        issue.setIssueId(c.getString(0));
        issue.setIssueName(c.getString(1));
        issue.setIssueDesc(c.getString(2));
        issue.setReleaseDate(c.getString(3));
        issue.setChargedItem(c.getString(4));
        issue.setEventBadge(c.getString(5));
        issue.setStatus(c.getString(6));
        issue.setLargeCoverUrl(c.getString(7));
        issue.setMyLargeCoverPath(c.getString(8));
        issue.setSmallCoverUrl(c.getString(9));
        issue.setMySmallCoverPath(c.getString(10));
        issue.setPreviewUrl1(c.getString(11));
        issue.setMyPreviewPath1(c.getString(12));
        issue.setPreviewUrl2(c.getString(13));
        issue.setMyPreviewPath2(c.getString(14));
        issue.setPreviewUrl3(c.getString(15));
        issue.setMyPreviewPath3(c.getString(16));
        issue.setContentUrl(c.getString(17));
        issue.setMyContentPath(c.getString(18));
        issue.setMyContentVersion(c.getString(19));
        issue.setRememberLastView(c.getString(20));
        issue.setRequiredViewerMajorVersion(c.getString(21));
        issue.setRequiredViewerMinorVersion(c.getString(22));
        issue.setDownloadStopped(c.getString(23));
        issue.setPageCount(c.getInt(24));
        return issue;
    }

    /**
     * values holds 24 strings matched by position to COLUMNS[0..23]; page_count, the 25th column,
     * is put as an int.
     */
    private static ContentValues toValues(Issue issue) {
        String[] values = {issue.getIssueId(), issue.getIssueName(), issue.getIssueDesc(), issue.getReleaseDate(),
                issue.getChargedItem(), issue.getEventBadge(), issue.getStatus(), issue.getLargeCoverUrl(),
                issue.getMyLargeCoverPath(), issue.getSmallCoverUrl(), issue.getMySmallCoverPath(), issue.getPreviewUrl1(),
                issue.getMyPreviewPath1(), issue.getPreviewUrl2(), issue.getMyPreviewPath2(), issue.getPreviewUrl3(),
                issue.getMyPreviewPath3(), issue.getContentUrl(), issue.getMyContentPath(), issue.getMyContentVersion(),
                issue.getRememberLastView(), issue.getRequiredViewerMajorVersion(), issue.getRequiredViewerMinorVersion(),
                issue.getDownloadStopped()};
        ContentValues cv = new ContentValues();
        for (int i = 0; i < values.length; i++) {
            cv.put(COLUMNS[i], values[i]);
        }
        cv.put("page_count", issue.getPageCount());
        return cv;
    }
}
