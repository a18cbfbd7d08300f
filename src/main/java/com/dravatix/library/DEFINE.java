/*
 * Holds app-wide configuration and user state in static fields, filled when the Android
 * Application is created, and routes issues into the viewer. onCreate sets the context, loads
 * settings and market links from resources, decides DEF_CHECK_APP, loads fonts and the version
 * name, then restores user and setting values from the default SharedPreferences. When no uaid is
 * stored, it also creates the magazine directories. The set methods change the static fields and
 * can write them back through the write methods. startViewerForResult checks billing for charged
 * issues, offers to resume at a remembered page, and launches the viewer with request code 0.
 * writeViewerResult records the viewer's result on a background thread.
 */
package com.dravatix.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalrorel.arena.R;
import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.billing.Security;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.sdk.N2GData;
import com.dravatix.sdk.view.N2GWebView;
import com.dravatix.sns.SnsHandler;
import com.dravatix.viewer.N2GViewerActivity;

public class DEFINE extends Application {

    public static String DEF_TAG = "<<N2G>>";
    public static String DEF_OS = "android";
    public static String DEF_REGION_CODE = "";
    public static String DEF_APP_VERSION_NAME = ""; //ex) 1.1.0
    public static String DEF_NEWEST_APP_VERSION_NAME = ""; //ex) 1.1.0
    public static String DEF_DEVICE_TYPE;
    public static String DEF_MEDIA_ID;

    public static String DEF_PACKAGE_NAME;
    public static String DEF_MAGAZINE_DIRECTORY;
    public static String DEF_MAGAZINE_COVER_DIRECTORY;
    public static String DEF_COVER = "cover/";
    public static String DEF_NOMEDIA_FILENAME = ".nomedia";
    public static String DEF_MAGAZINE_LAST_DIRECTORY;
    /**
     * Read once when the class is initialised, so it holds the device model string from that
     * moment.
     */
    public static String DEF_DEVICE_NAME = Build.MODEL;
    public static String DEF_MAGAZINE_MARKET_URI;
    public static String DEF_MAGAZINE_HTTP_URI;
    public static String DEF_PUSH_SENDER_ID; // SenderId for push

    public static String DEF_SDKAD_ISSUE_ID;
    public static String DEF_SDKAD_LD_SLOT_ID;

    public static Boolean DEF_HAS_PURCHASED;
    public static Boolean DEF_HAS_SUBSCRIPTION;
    public static Boolean DEF_IS_COMIC;
    public static Boolean DEF_HAS_3D;
    public static Boolean DEF_HAS_SHARED;

    /**
     * Set to true only in onCreate. While true, the login id and media id are read from and
     * written to preferences, and startViewerForResult skips the billing check.
     */
    public static boolean DEF_CHECK_APP = false;

    public static final int MARKET_TYPE_NONE = -1;
    public static final int MARKET_TYPE_PLAY_STORE = 0;
    public static final int MARKET_TYPE_UPLUS_MARKET = 1;
    public static final int MARKET_TYPE_TSTORE = 2;
    public static int DEF_MARKET_TYPE; // PlayStore / U+ Market / T store

    public static String DEF_UPLUS_PID;
    public static String DEF_TSTORE_PID;

    public static Typeface nanum_face;

    // UAID, Gender, AgeGroup Preference Key
    public static final String STRING_UAID = "uaid";
    public static final String STRING_GENDER = "gender";
    public static final String STRING_AGE_GROUP = "age";
    public static final String STRING_REGISTRATION_ID = "registration_id";
    public static final int REQUEST_TIMEOUT = 5000;

    public static String uaid = "";
    public static String gender = "";
    public static String age_group = "";
    public static String registration_id = "";

    public static String login_id = "";
    public static String login_password = "";
    public static String media_id = "";

    /**
     * Application context stored by onCreate. Every static read and write method passes it to
     * PreferenceManager, so those methods need onCreate to have run first.
     */
    private static Context context;
    public static final String DEF_TOVIZINE_LOGIN_REQUEST_URL = "http://api.zinehub.example/Pretest/RequestListener";
    public static final String DEF_TOVIZINE_PRETEST_REQUEST_URL = "http://api.zinehub.example/Pretest/RequestListener";

    /**
     * These four URLs are defaults. initMediaPreferences replaces three of them with the
     * alternative constants above when the optional "tovizine" string resource equals "true".
     */
    public static String DEF_REQUEST_URL = "http://api.padmag.example/Library/RequestListener";
    public static String DEF_TOVIZINE_REQUEST_URL = "http://api.zinehub.example/Library/RequestListener";
    public static String DEF_LOGIN_REQUEST_URL = "http://api.padmag.example/Pretest/RequestListener";
    public static String DEF_PRETEST_REQUEST_URL = "http://api.padmag.example/Pretest/RequestListener";

    // Check push notification
    public static Boolean checkPushNoti;

    // Check 3g network notification
    public static Boolean check3gNetworkNoti;

    // Check magazine continue view
    public static Boolean checkMagazineSaveLastView;

    // ariblk.ttf font
    public static Typeface ariblk_face;

    //nanum bold font
    public static Typeface nanum_bold_face;

    // Max available space on external memory
    public static long DEF_MAX_AVAILABLE_SPACE_ON_EXTERNAL_MEMORY = 524288000;

    public static boolean DEBUG = false;

    /**
     * Copies resource strings into the static fields. Flags become true only when their resource
     * text is exactly "true", so "True" or "yes" give false. Optional resources are found with
     * getIdentifier, which returns 0 when a name is absent, so leaving them out of a build keeps
     * the defaults.
     */
    private void initMediaPreferences() {
        DEF_PACKAGE_NAME = getApplicationContext().getApplicationInfo().packageName;
        DEF_DEVICE_TYPE = getString(R.string.DEF_DEVICE_TYPE);
        DEF_MEDIA_ID = getString(R.string.DEF_MEDIA_ID);
        DEF_MAGAZINE_LAST_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.DEF_MAGAZINE_LAST_DIRECTORY);
        DEF_MAGAZINE_MARKET_URI = "market://details?id=" + DEF_PACKAGE_NAME;
        DEF_PUSH_SENDER_ID = getString(R.string.DEF_PUSH_SENDER_ID);
        // Country code of the current configuration locale; this can be an empty string when the
        // locale has no country.
        DEF_REGION_CODE = getResources().getConfiguration().locale.getCountry();
        DEF_MAGAZINE_DIRECTORY = getExternalFilesDir("mag").getAbsolutePath() + "/";
        // The cover directory is always a subdirectory of the magazine directory, which already
        // ends in "/", so "cover/" is appended directly.
        DEF_MAGAZINE_COVER_DIRECTORY = DEF_MAGAZINE_DIRECTORY + DEF_COVER;
        DEF_HAS_PURCHASED = "true".equals(getString(R.string.DEF_HAS_PURCHAGED));
        DEF_HAS_SUBSCRIPTION = "true".equals(getString(R.string.DEF_HAS_SUBSCRIPTION));
        DEF_HAS_3D = "true".equals(getString(R.string.DEF_HAS_3D));
        DEF_IS_COMIC = "true".equals(getString(R.string.DEF_IS_COMIC));
        DEF_HAS_SHARED = "true".equals(getString(R.string.DEF_HAS_SHARED));
        DEF_SDKAD_ISSUE_ID = getString(R.string.DEF_SDKAD_ISSUE_ID);
        DEF_SDKAD_LD_SLOT_ID = getString(R.string.DEF_SDKAD_LD_SLOT_ID);

        String marketType = "";
        // DEF_MARKET_TYPE is optional. When the resource is missing, marketType stays "" and the
        // Play Store branch below is chosen.
        int resID = getResources().getIdentifier("DEF_MARKET_TYPE", "string", getPackageName());

        if (resID > 0) {
            marketType = getString(resID);
        }

        if (marketType.compareToIgnoreCase("uplus") == 0) {
            // Reset first, so a missing DEF_UPLUS_PID resource leaves an empty PID in the link
            // rather than a stale one.
            DEF_UPLUS_PID = "";
            resID = getResources().getIdentifier("DEF_UPLUS_PID", "string", getPackageName());
            if (resID > 0) {
                DEF_UPLUS_PID = getString(resID);
            }
            DEF_MARKET_TYPE = MARKET_TYPE_UPLUS_MARKET;
            DEF_MAGAZINE_HTTP_URI = "http://adp.uplus.co.kr:8002/web/appraisal/appraisal_main.dn?pid=" + DEF_UPLUS_PID;
        } else if (marketType.compareToIgnoreCase("tstore") == 0) {
            DEF_MARKET_TYPE = MARKET_TYPE_TSTORE;

            resID = getResources().getIdentifier("DEF_TSTORE_PID", "string", getPackageName());

            if (resID > 0)
                DEF_TSTORE_PID = getString(resID);
            else
                DEF_TSTORE_PID = "";

            DEF_MAGAZINE_HTTP_URI = "http://tsto.re/" + DEF_TSTORE_PID;
        } else {
            DEF_MARKET_TYPE = MARKET_TYPE_PLAY_STORE;
            DEF_MAGAZINE_HTTP_URI = "https://play.google.com/store/apps/details?id=" + DEF_PACKAGE_NAME;
        }

        // Only the exact text "true" switches the request URLs and turns on N2GData's tovizine
        // mode. onCreate reads that mode right after this method returns.
        resID = getResources().getIdentifier("tovizine", "string", getPackageName());
        if (resID > 0 && "true".equals(getResources().getString(resID))) {
            DEF_REQUEST_URL = DEF_TOVIZINE_REQUEST_URL;
            DEF_LOGIN_REQUEST_URL = DEF_TOVIZINE_LOGIN_REQUEST_URL;
            DEF_PRETEST_REQUEST_URL = DEF_TOVIZINE_PRETEST_REQUEST_URL;

            N2GData.setTovizine(true);
        }

        resID = getResources().getIdentifier("pass_webview_horizontal_touch", "string", getPackageName());
        if (resID > 0 && "true".equals(getResources().getString(resID)))
            N2GWebView.passHorizontalTouchEvent = true;

        // set Security key
        Security.base64EncodedPublicKey = getString(R.string.DEF_BILLING_KEY);

        // set facebook and twitter keys
        SnsHandler.FACEBOOK_APP_ID = getString(R.string.DEF_FACEBOOK_APP_ID);
        SnsHandler.TWITTER_CONSUMER_KEY = getString(R.string.DEF_TWITTER_CONSUMERKEY);
        SnsHandler.TWITTER_CONSUMER_SECRET = getString(R.string.DEF_TWITTER_CONSUMERSERCRET);
        SnsHandler.TWITPIC_API_KEY = getString(R.string.DEF_TWITPIC_API_KEY);
    }

    @Override
    public void onCreate() {
        // Must come first, because the preference helpers called later in onCreate read this
        // static context.
        context = getApplicationContext();

        // Runs before the DEF_CHECK_APP test, because that test needs DEF_MEDIA_ID and the
        // tovizine mode set here.
        initMediaPreferences();

        // DEF_CHECK_APP becomes true when the media id resource is empty. It also becomes true
        // when the id is "10074" with tovizine mode off, or "20008" with it on. Other ids leave it
        // false.
        if (TextUtils.isEmpty(DEF_MEDIA_ID) ||
                ("10074".equals(DEF_MEDIA_ID) && (N2GData.isTovizine() == false)) ||
                ("20008".equals(DEF_MEDIA_ID) && N2GData.isTovizine())) {
            DEF_CHECK_APP = true;
        }

        nanum_face = Typeface.createFromAsset(getAssets(), "fonts/NanumGothic.ttf");
        nanum_bold_face = Typeface.createFromAsset(getAssets(), "fonts/NanumGothicExtraBold.ttf");
        ariblk_face = Typeface.createFromAsset(getAssets(), "fonts/ariblk.ttf");

        // If the package lookup fails, DEF_APP_VERSION_NAME keeps its initial empty string. A log
        // line appears only when DEBUG is on.
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(DEF_PACKAGE_NAME, 0);
            DEF_APP_VERSION_NAME = packageInfo.versionName;
        } catch (Exception e) {
            if (DEBUG) {
                Log.d(DEF_TAG, getString(R.string.error_failed_to_get_appinformation));
            }
        }

        // Called after DEF_CHECK_APP is decided, so the login fields are loaded only when that
        // flag is set. An empty stored uaid then triggers the directory setup below.
        readUserInformationValue();
        readSettingValue();

        // initialize
        if (uaid.length() == 0) {
            // Delete last magazine directory and make DEF_MAGAZINE_DIRECTORY
            if (FileManager.me().isExist(DEF_MAGAZINE_LAST_DIRECTORY)) {
                // Removes the directory named by DEF_MAGAZINE_LAST_DIRECTORY before recreating the
                // magazine directory. Both branches end by making DEF_MAGAZINE_DIRECTORY.
                FileManager.me().deleteDirectory(DEF_MAGAZINE_LAST_DIRECTORY);
                FileManager.me().makeDir(DEF_MAGAZINE_DIRECTORY);
            } else {
                FileManager.me().makeDir(DEF_MAGAZINE_DIRECTORY);
            }

            // Make DEF_NOMEDIA_FILENAME file
            FileManager.me().makeEmptyFile(DEF_MAGAZINE_DIRECTORY, DEF_NOMEDIA_FILENAME);

            // Make cover directory
            FileManager.me().makeDir(DEF_MAGAZINE_COVER_DIRECTORY);
        }

        // debug output of directories and device model
        if (DEBUG) {
            Log.d(DEF_TAG, "!!!->DEF_MAGAZINE_DIRECTORY->" + DEF_MAGAZINE_DIRECTORY);
            Log.d(DEF_TAG, "!!!->DEF_MAGAZINE_COVER_DIRECTORY->" + DEF_MAGAZINE_COVER_DIRECTORY);
            Log.d(DEF_TAG, "android.os.Build.MODEL=>" + Build.MODEL);
        }

        // The superclass onCreate is called last, after all static state has been set.
        super.onCreate();
    }

    /**
     * Missing keys read as empty strings, so these fields are never null after this runs. The
     * login values are left untouched unless DEF_CHECK_APP is set.
     */
    public static void readUserInformationValue() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        uaid = sp.getString(STRING_UAID, "");
        gender = sp.getString(STRING_GENDER, "");
        age_group = sp.getString(STRING_AGE_GROUP, "");
        registration_id = sp.getString(STRING_REGISTRATION_ID, "");

        if (DEF_CHECK_APP) {
            login_id = sp.getString("login_id", "");
            login_password = sp.getString("login_password", "");
            media_id = sp.getString("media_id", "");
        }
    }

    /**
     * Passing true persists every user field, not just uaid, because writeUserInformationValue
     * saves all four together. Passing null for the Boolean throws a NullPointerException when it
     * is unboxed. The other setters here behave the same way.
     */
    public static void setUaid(String uaid, Boolean writePreferences) {
        DEFINE.uaid = uaid;

        if (writePreferences) {
            writeUserInformationValue();
        }
    }

    public static void setGender(String gender, Boolean writePreferences) {
        DEFINE.gender = gender;

        if (writePreferences) {
            writeUserInformationValue();
        }
    }

    public static void setAgeGroup(String age_group, Boolean writePreferences) {
        DEFINE.age_group = age_group;

        if (writePreferences) {
            writeUserInformationValue();
        }
    }

    public static void setRegistrationId(String registration_id, Boolean writePreferences) {
        DEFINE.registration_id = registration_id;

        if (writePreferences) {
            writeUserInformationValue();
        }
    }

    /**
     * Compares against the login id restored from preferences or set by setLoginInformation. A
     * null argument returns false.
     */
    public static boolean IsLastLoginedId(String loginId) {
        return login_id.equals(loginId);
    }

    public static boolean IsLastMediaId(String media_id) {
        return DEFINE.media_id.equals(media_id);
    }

    /**
     * Updates DEF_MEDIA_ID as well as media_id, so readyViewer and the billing check use the new
     * media from then on.
     */
    public static void setLoginInformation(String login_id, String login_password, String media_id, Boolean writePreferences) {
        DEFINE.login_id = login_id;
        DEFINE.login_password = login_password;
        DEF_MEDIA_ID = media_id;
        DEFINE.media_id = media_id;

        if (writePreferences) {
            writeUserInformationValue();
        }
    }

    public static String getUaid() {
        return uaid;
    }

    public static String getGender() {
        return gender;
    }

    public static String getAgeGroup() {
        return age_group;
    }

    public static String getRegistrationId() {
        return registration_id;
    }

    /**
     * Writes all four user fields in one commit, which runs synchronously. When DEF_CHECK_APP is
     * set, login_password is removed rather than written, so a later readUserInformationValue
     * restores it as "".
     */
    public static void writeUserInformationValue() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(STRING_UAID, uaid);
        editor.putString(STRING_GENDER, gender);
        editor.putString(STRING_AGE_GROUP, age_group);
        editor.putString(STRING_REGISTRATION_ID, registration_id);

        if (DEF_CHECK_APP) {
            editor.putString("login_id", login_id);
            editor.remove("login_password");
            editor.putString("media_id", DEF_MEDIA_ID);
        }

        editor.commit();
    }

    /**
     * Each setting defaults to true when it has never been saved. Until this runs, the three
     * Boolean fields are null.
     */
    public static void readSettingValue() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        checkPushNoti = sp.getBoolean("push_noti_on", true);
        check3gNetworkNoti = sp.getBoolean("network_3g_noti_on", true);
        checkMagazineSaveLastView = sp.getBoolean("magazine_save_last_view_on", true);
    }

    public static void setPushNoti(Boolean push_noti_on, Boolean writePreference) {
        checkPushNoti = push_noti_on;

        if (writePreference) {
            writeSettingValue();
        }
    }

    public static void set3gNetworkNoti(Boolean network_3g_noti_on, Boolean writePreference) {
        check3gNetworkNoti = network_3g_noti_on;

        if (writePreference) {
            writeSettingValue();
        }
    }

    public static void setMagazineSaveLastView(Boolean magazine_save_last_view_on, Boolean writePreference) {
        checkMagazineSaveLastView = magazine_save_last_view_on;

        if (writePreference) {
            writeSettingValue();
        }
    }

    /**
     * Returns the boxed value, which is null if readSettingValue has not run yet.
     */
    public static Boolean getPushNoti() {
        return checkPushNoti;
    }

    public static Boolean get3gNetworkNoti() {
        return check3gNetworkNoti;
    }

    public static Boolean getMagazineSaveLastView() {
        return checkMagazineSaveLastView;
    }

    /**
     * Unboxes all three settings, so each must be non-null here. onCreate ensures this by calling
     * readSettingValue.
     */
    public static void writeSettingValue() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("push_noti_on", checkPushNoti);
        editor.putBoolean("network_3g_noti_on", check3gNetworkNoti);
        editor.putBoolean("magazine_save_last_view_on", checkMagazineSaveLastView);
        editor.commit();
    }

    /**
     * Remember the issue and activity from the latest startViewerForResult call. The purchase and
     * dialog callbacks, and writeViewerResult, read them later, so a newer call replaces what an
     * older pending callback will use.
     */
    static Issue viewerIssue = null;
    static Activity myActivity = null;

    public static void startViewerForResult(Activity activity, Issue issue) {
        viewerIssue = issue;
        myActivity = activity;

        N2GBillingHandler billingHandler = N2GBillingHandler.getInstance();

        // A purchase is requested only when all of these hold: DEF_CHECK_APP is false, the issue
        // is charged ("Y"), and neither the issue nor the whole media has been bought. Otherwise
        // the viewer path below runs.
        if (!DEF_CHECK_APP && "Y".equals(issue.getChargedItem()) && !billingHandler.isIssuePurchased(activity, issue.getIssueId()) && !billingHandler.isMediaPurchased(activity, DEF_MEDIA_ID)) {
            billingHandler.requestMagazinePurchase(activity, issue.getIssueId(), new N2GBillingHandler.OnPurchaseListener() {
                @Override
                public void onSucceed() {
                    // On success, the same method is entered again with the stored issue, so all
                    // the conditions are re-evaluated before the viewer opens.
                    startViewerForResult(myActivity, viewerIssue);
                }

                @Override
                public void onFailed() {
                }
            });
        } else if (checkMagazineSaveLastView && issue.getRememberLastView() != null && issue.getRememberLastView().length() > 0) {
            // Check last page view
            AlertDialog dlg = new AlertDialog.Builder(activity).create();
            // The dialog is attached to the activity, while its title and message come from the
            // application context.
            dlg.setTitle(context.getString(R.string.continue_title));
            dlg.setMessage(context.getString(R.string.lastpageview));

            dlg.setButton(activity.getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cancel button starts from the beginning by passing an empty page name.
                    readyViewer(myActivity, viewerIssue, "");
                    dlg.dismiss();
                }
            });

            dlg.setButton2(activity.getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The OK button resumes at the page name stored on the issue.
                    readyViewer(myActivity, viewerIssue, viewerIssue.getRememberLastView());
                    dlg.dismiss();
                }
            }
            );

            dlg.show();
        } else
            readyViewer(activity, issue, "");
    }

    /**
     * Sends the issue, the page to open (empty means from the start) and a Media object built from
     * the static flags to N2GViewerActivity.
     */
    public static void readyViewer(Activity activity, Issue issue, String pageName) {
        Intent intent = new Intent(activity, N2GViewerActivity.class);
        intent.putExtra("issue", issue);
        intent.putExtra("pageName", pageName);
        Media media = new Media();
        media.mediaId = DEF_MEDIA_ID;
        media.mediaName = DEF_MEDIA_ID;
        // Re-reads the 3D flag from the resource instead of using DEF_HAS_3D; both come from the
        // same string.
        media.has3D = "true".equals(activity.getString(R.string.DEF_HAS_3D));
        media.hasPurchased = DEF_HAS_PURCHASED;
        media.hasShared = DEF_HAS_SHARED;
        media.hasSubscription = DEF_HAS_SUBSCRIPTION;
        media.isComic = DEF_IS_COMIC;
        intent.putExtra("media", media);
        // Request code 0 is the value writeViewerResult checks for.
        activity.startActivityForResult(intent, 0);
        Log.d(DEF_TAG, "startViewerForResult() - from : " + activity + " / issueId : " + issue.getIssueId() + " / issuePath : " + issue.getMyContentPath());
    }

    public static void writeViewerResult(int requestCode, int resultCode, Intent data) {
        // A null Intent means there is nothing to record, for example when the viewer finished
        // without setting a result.
        if (data == null) return;

        // Handles only the viewer's request code 0 with RESULT_OK. A missing pageCount extra is
        // read as 0.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            final String issueId = data.getStringExtra("issueId");
            final String lastPageName = data.getStringExtra("pageName");
            final int pageCount = data.getIntExtra("pageCount", 0);

            Log.d(DEF_TAG, "writeViewerResult() - issueId : " + issueId + " / pageName : " + lastPageName + " / pageCount : " + pageCount);
            // The issue record is updated on a new thread so the caller returns at once. It uses
            // myActivity from the last startViewerForResult call, so that method must have run
            // before this one.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    IssueHandler.me().setResultIssueView(myActivity, issueId, lastPageName, pageCount);
                }
            });

            thread.start();
        }
    }
}
