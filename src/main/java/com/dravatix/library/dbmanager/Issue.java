/*
 * Holds one issue as IssueHandler stores it in a single SQLite row. It combines the fields the
 * server sends (id, name, cover and content urls) with the fields this device fills in (cover file
 * names, content directory, installed content version, last page viewed). Every string starts as
 * "" and every setter turns null into "", so callers use length() or equals() without null checks.
 * The object also passes between Android components as a Parcelable, so the Parcel constructor
 * must read fields in exactly the order writeToParcel writes them. Two issues are equal when their
 * ids match.
 */
package com.dravatix.library.dbmanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One issue of the magazine: the fields the server sends, plus what this device keeps of it
 * (cover and content paths, installed content version, last page read). Strings are never null.
 */
public class Issue implements Parcelable {
    /**
     * The key of the issue: equals, hashCode, the table's primary key and IssueHandler's in-memory
     * list lookups all go by this field alone.
     */
    private String issueId = "";
    private String issueName = "";
    private String issueDesc = "";
    private String releaseDate = "";
    private String chargedItem = "";
    private String eventBadge = "";
    private String status = "";
    /**
     * Each server url is paired with a my... field holding what was saved locally; when a fresh
     * server copy arrives, IssueHandler.setPageCount keeps the local values from the stored row.
     */
    private String largeCoverUrl = "";
    /**
     * A file name inside DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, not a full path:
     * FileManager.isValidCoverPath and IssueHandler.deleteManyIssues both join it to that
     * directory.
     */
    private String myLargeCoverPath = "";
    private String smallCoverUrl = "";
    private String mySmallCoverPath = "";
    private String previewUrl1 = "";
    private String myPreviewPath1 = "";
    private String previewUrl2 = "";
    private String myPreviewPath2 = "";
    private String previewUrl3 = "";
    private String myPreviewPath3 = "";
    private String contentUrl = "";
    /**
     * Directory the content was unpacked into; an empty value means no content is recorded, which
     * is how getDbListWithDownloadedIssues and deleteManyIssues tell installed issues apart.
     */
    private String myContentPath = "";
    /**
     * Installed version as "major.minor", e.g. "2.5"; PatchDownload compares each part numerically
     * with the server's version and writes the new value once a patch is unpacked.
     */
    private String myContentVersion = "";
    /**
     * The last page name the viewer reported through IssueHandler.setResultIssueView;
     * deleteManyIssues clears it together with the content.
     */
    private String rememberLastView = "";
    private String requiredViewerMajorVersion = "";
    private String requiredViewerMinorVersion = "";
    /**
     * The value "Y" counts the issue as downloaded in IssueHandler.getDbListWithDownloadedIssues
     * even while myContentPath is empty.
     */
    private String downloadStopped = "";
    /**
     * Kept in an INTEGER column; it is set from the viewer's result and carried over from the
     * stored row when the server list is merged.
     */
    private int pageCount = 0;

    public Issue() {
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; a new field must go at the same
     * position in both methods, or every later field is read into the wrong slot.
     */
    protected Issue(Parcel in) {
        issueId = in.readString();
        issueName = in.readString();
        issueDesc = in.readString();
        releaseDate = in.readString();
        chargedItem = in.readString();
        eventBadge = in.readString();
        status = in.readString();
        largeCoverUrl = in.readString();
        myLargeCoverPath = in.readString();
        smallCoverUrl = in.readString();
        mySmallCoverPath = in.readString();
        previewUrl1 = in.readString();
        myPreviewPath1 = in.readString();
        previewUrl2 = in.readString();
        myPreviewPath2 = in.readString();
        previewUrl3 = in.readString();
        myPreviewPath3 = in.readString();
        contentUrl = in.readString();
        myContentPath = in.readString();
        myContentVersion = in.readString();
        rememberLastView = in.readString();
        requiredViewerMajorVersion = in.readString();
        requiredViewerMinorVersion = in.readString();
        downloadStopped = in.readString();
        pageCount = in.readInt();
    }

    /**
     * Lets a Parcel or Intent extras rebuild an Issue; Android looks for this public static field
     * named CREATOR on every Parcelable.
     */
    public static final Creator<Issue> CREATOR = new Creator<Issue>() {
        @Override
        public Issue createFromParcel(Parcel in) {
            return new Issue(in);
        }

        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };

    /**
     * No file descriptors are written, so there are no special contents to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the format the Parcel constructor reads back: 24 strings, then pageCount as an
     * int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(issueId);
        dest.writeString(issueName);
        dest.writeString(issueDesc);
        dest.writeString(releaseDate);
        dest.writeString(chargedItem);
        dest.writeString(eventBadge);
        dest.writeString(status);
        dest.writeString(largeCoverUrl);
        dest.writeString(myLargeCoverPath);
        dest.writeString(smallCoverUrl);
        dest.writeString(mySmallCoverPath);
        dest.writeString(previewUrl1);
        dest.writeString(myPreviewPath1);
        dest.writeString(previewUrl2);
        dest.writeString(myPreviewPath2);
        dest.writeString(previewUrl3);
        dest.writeString(myPreviewPath3);
        dest.writeString(contentUrl);
        dest.writeString(myContentPath);
        dest.writeString(myContentVersion);
        dest.writeString(rememberLastView);
        dest.writeString(requiredViewerMajorVersion);
        dest.writeString(requiredViewerMinorVersion);
        dest.writeString(downloadStopped);
        dest.writeInt(pageCount);
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        // Null becomes "", which keeps the rule that no string field is null; each string setter
        // below does the same.
        this.issueId = issueId == null ? "" : issueId;
    }

    public String getIssueName() {
        return issueName;
    }

    public void setIssueName(String issueName) {
        this.issueName = issueName == null ? "" : issueName;
    }

    public String getIssueDesc() {
        return issueDesc;
    }

    public void setIssueDesc(String issueDesc) {
        this.issueDesc = issueDesc == null ? "" : issueDesc;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate == null ? "" : releaseDate;
    }

    public String getChargedItem() {
        return chargedItem;
    }

    public void setChargedItem(String chargedItem) {
        this.chargedItem = chargedItem == null ? "" : chargedItem;
    }

    public String getEventBadge() {
        return eventBadge;
    }

    public void setEventBadge(String eventBadge) {
        this.eventBadge = eventBadge == null ? "" : eventBadge;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status == null ? "" : status;
    }

    public String getLargeCoverUrl() {
        return largeCoverUrl;
    }

    public void setLargeCoverUrl(String largeCoverUrl) {
        this.largeCoverUrl = largeCoverUrl == null ? "" : largeCoverUrl;
    }

    public String getMyLargeCoverPath() {
        return myLargeCoverPath;
    }

    public void setMyLargeCoverPath(String myLargeCoverPath) {
        this.myLargeCoverPath = myLargeCoverPath == null ? "" : myLargeCoverPath;
    }

    public String getSmallCoverUrl() {
        return smallCoverUrl;
    }

    public void setSmallCoverUrl(String smallCoverUrl) {
        this.smallCoverUrl = smallCoverUrl == null ? "" : smallCoverUrl;
    }

    public String getMySmallCoverPath() {
        return mySmallCoverPath;
    }

    public void setMySmallCoverPath(String mySmallCoverPath) {
        this.mySmallCoverPath = mySmallCoverPath == null ? "" : mySmallCoverPath;
    }

    public String getPreviewUrl1() {
        return previewUrl1;
    }

    public void setPreviewUrl1(String previewUrl1) {
        this.previewUrl1 = previewUrl1 == null ? "" : previewUrl1;
    }

    public String getMyPreviewPath1() {
        return myPreviewPath1;
    }

    public void setMyPreviewPath1(String myPreviewPath1) {
        this.myPreviewPath1 = myPreviewPath1 == null ? "" : myPreviewPath1;
    }

    public String getPreviewUrl2() {
        return previewUrl2;
    }

    public void setPreviewUrl2(String previewUrl2) {
        this.previewUrl2 = previewUrl2 == null ? "" : previewUrl2;
    }

    public String getMyPreviewPath2() {
        return myPreviewPath2;
    }

    public void setMyPreviewPath2(String myPreviewPath2) {
        this.myPreviewPath2 = myPreviewPath2 == null ? "" : myPreviewPath2;
    }

    public String getPreviewUrl3() {
        return previewUrl3;
    }

    public void setPreviewUrl3(String previewUrl3) {
        this.previewUrl3 = previewUrl3 == null ? "" : previewUrl3;
    }

    public String getMyPreviewPath3() {
        return myPreviewPath3;
    }

    public void setMyPreviewPath3(String myPreviewPath3) {
        this.myPreviewPath3 = myPreviewPath3 == null ? "" : myPreviewPath3;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl == null ? "" : contentUrl;
    }

    public String getMyContentPath() {
        return myContentPath;
    }

    public void setMyContentPath(String myContentPath) {
        this.myContentPath = myContentPath == null ? "" : myContentPath;
    }

    public String getMyContentVersion() {
        return myContentVersion;
    }

    public void setMyContentVersion(String myContentVersion) {
        this.myContentVersion = myContentVersion == null ? "" : myContentVersion;
    }

    public String getRememberLastView() {
        return rememberLastView;
    }

    public void setRememberLastView(String rememberLastView) {
        this.rememberLastView = rememberLastView == null ? "" : rememberLastView;
    }

    public String getRequiredViewerMajorVersion() {
        return requiredViewerMajorVersion;
    }

    public void setRequiredViewerMajorVersion(String requiredViewerMajorVersion) {
        this.requiredViewerMajorVersion = requiredViewerMajorVersion == null ? "" : requiredViewerMajorVersion;
    }

    public String getRequiredViewerMinorVersion() {
        return requiredViewerMinorVersion;
    }

    public void setRequiredViewerMinorVersion(String requiredViewerMinorVersion) {
        this.requiredViewerMinorVersion = requiredViewerMinorVersion == null ? "" : requiredViewerMinorVersion;
    }

    public String getDownloadStopped() {
        return downloadStopped;
    }

    public void setDownloadStopped(String downloadStopped) {
        this.downloadStopped = downloadStopped == null ? "" : downloadStopped;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        // No range check: any int, including 0 or a negative value, is stored as given.
        this.pageCount = pageCount;
    }

    /** An issue is one issue by its id, whichever loading of the list it comes from. */
    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so two copies that differ in name, paths or page count are
        // still equal; the instanceof test makes null and other types unequal.
        return o instanceof Issue && issueId.equals(((Issue) o).issueId);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id, so an Issue keeps the same hash while its other
        // fields change.
        return issueId.hashCode();
    }
}
