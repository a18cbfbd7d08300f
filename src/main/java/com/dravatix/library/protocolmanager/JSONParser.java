package com.dravatix.library.protocolmanager;

import com.dravatix.library.dbmanager.Issue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the API server's JSON answers. Each answer has "result": "OK" when the request succeeded.
 */
public class JSONParser {

    private static JSONParser instance;

    public static synchronized JSONParser me() {
        if (instance == null) {
            instance = new JSONParser();
        }
        return instance;
    }

    /** The answer as an object, or null when there is none or it is not a succeeded answer. */
    private static JSONObject read(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            return "OK".equals(json.optString("result")) ? json : null;
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The new uaid, or "" when the server gave none. */
    public String parseRequestUAID(InputStream is) {
        JSONObject json = read(is);
        return json == null ? "" : json.optString("uaid");
    }

    public boolean parsePublishResult(InputStream is) {
        return parseResult(is);
    }

    public boolean parseResult(InputStream is) {
        return read(is) != null;
    }

    /** The newest version of the app, or "" when unknown. */
    public String parseAppInfo(InputStream is) {
        JSONObject json = read(is);
        return json == null ? "" : json.optString("newest_version");
    }

    /** The latest content version of an issue with its patch and full download urls, or null. */
    public JSONObject parsePatchInfo(InputStream is) {
        return read(is);
    }

    /** One page of the issue list, newest first; empty when the page has none or the request failed. */
    public ArrayList<Issue> parseIssueList(InputStream is) {
        ArrayList<Issue> list = new ArrayList<Issue>();
        JSONObject json = read(is);
        JSONArray issues = json == null ? null : json.optJSONArray("issues");
        for (int i = 0; issues != null && i < issues.length(); i++) {
            JSONObject item = issues.optJSONObject(i);
            Issue issue = new Issue();
            issue.setIssueId(item.optString("issue_id"));
            issue.setIssueName(item.optString("issue_name"));
            issue.setIssueDesc(item.optString("issue_desc"));
            issue.setReleaseDate(item.optString("release_date"));
            issue.setChargedItem(item.optString("charged_item"));
            issue.setEventBadge(item.optString("event_badge"));
            issue.setStatus(item.optString("status"));
            issue.setLargeCoverUrl(item.optString("large_cover_url"));
            issue.setSmallCoverUrl(item.optString("small_cover_url"));
            issue.setPreviewUrl1(item.optString("preview_url1"));
            issue.setPreviewUrl2(item.optString("preview_url2"));
            issue.setPreviewUrl3(item.optString("preview_url3"));
            issue.setContentUrl(item.optString("content_url"));
            issue.setRequiredViewerMajorVersion(item.optString("viewer_major", "1"));
            issue.setRequiredViewerMinorVersion(item.optString("viewer_minor", "0"));
            list.add(issue);
        }
        return list;
    }
}
