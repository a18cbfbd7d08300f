/*
 * Checks one issue's installed content version against the server's on a background thread started
 * by startUpdate, then takes one of three outcomes. A higher major part sends the download url to
 * the need-to-download callback. The same major part with a higher minor unpacks the patch zip
 * over the content directory, saves the new version and reports through the finish callback.
 * Anything else goes to the do-not-update callback. All callbacks are posted to the activity's UI
 * thread, so each one needs to be set before startUpdate.
 */
package com.dravatix.library.networkmanager;

import android.app.Activity;

import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;

import org.json.JSONObject;

/**
 * Brings an installed issue's content up to the server's latest version. A newer minor version is
 * patched in place; a newer major version has to be downloaded again. The callbacks run on the UI
 * thread.
 */
public class PatchDownload {

    public interface OnFinishUpdateCb {
        void onFinishUpdate(boolean bSuccess, String versionName, String major, String minor);
    }

    public interface OnNeedToDownloadPatchCb {
        void onNeedToDownloadPatch(Issue issue, String downloadUrl);
    }

    public interface OnDoNotUpdateCb {
        void onDoNotNeedUpdate(Issue issue);
    }

    private final Activity activity;
    private final Issue issue;
    private OnFinishUpdateCb finishCb;
    private OnNeedToDownloadPatchCb needToDownloadCb;
    private OnDoNotUpdateCb doNotUpdateCb;

    public PatchDownload(Activity activity, Issue issue) {
        this.activity = activity;
        this.issue = issue;
    }

    public void setOnFinishUpdateCb(OnFinishUpdateCb cb) {
        finishCb = cb;
    }

    public void setOnNeedToDownloadPatchCb(OnNeedToDownloadPatchCb cb) {
        needToDownloadCb = cb;
    }

    public void setOnDoNotNeedUpdateCb(OnDoNotUpdateCb cb) {
        doNotUpdateCb = cb;
    }

    public void startUpdate() {
        new Thread() {
            public void run() {
                update();
            }
        }.start();
    }

    /**
     * Returns the numeric value of one dot-separated part, or 0 when the part is missing or not a
     * number: part("2.10", 1) is 10, part("3", 1) is 0, part("", 0) is 0.
     */
    private static int part(String version, int index) {
        String[] parts = version.split("\\.");
        try {
            return parts.length > index ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void update() {
        final String installed = issue.getMyContentVersion();
        JSONObject info = JSONParser.me().parsePatchInfo(
                new RequestSender().sendRequest(XMLMaker.me().RequestPatchInfo(issue.getIssueId(), installed)));
        // No patch info counts as a failed check, and the finish callback reports failure with the
        // installed version unchanged.
        if (info == null) {
            finish(false, installed);
            return;
        }
        final String latest = info.optString("version");
        // Example: with "2.5" installed, latest "3.0" has major 3 > 2, so a full download is
        // requested; latest "2.7" is patched in place; latest "2.5" or "1.9" needs nothing.
        if (part(latest, 0) > part(installed, 0)) {
            final String downloadUrl = info.optString("download_url");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    needToDownloadCb.onNeedToDownloadPatch(issue, downloadUrl);
                }
            });
        } else if (part(latest, 0) == part(installed, 0) && part(latest, 1) > part(installed, 1)) {
            try {
                // The zip is unpacked over the existing content, replacing files by name; the
                // version is saved only after unzip returns, so a failure part way leaves the
                // stored version as it was.
                FileManager.me().unzip(new RequestSender().sendRequestForDataReceive(info.optString("patch_url"))
                        .getEntity().getContent(), issue.getMyContentPath());
                issue.setMyContentVersion(latest);
                IssueHandler.me().updateOneIssue(activity, issue);
                finish(true, latest);
            } catch (Exception e) {
                finish(false, installed);
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    doNotUpdateCb.onDoNotNeedUpdate(issue);
                }
            });
        }
    }

    private void finish(final boolean success, final String version) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // major and minor are taken from version with part, e.g. "2.7" gives "2" and "7",
                // and an empty version gives "0" and "0".
                finishCb.onFinishUpdate(success, version, String.valueOf(part(version, 0)), String.valueOf(part(version, 1)));
            }
        });
    }
}
