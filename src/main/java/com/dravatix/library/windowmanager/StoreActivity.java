/*
 * Runs the store screen. The newest issue, element 0 of the issue list, fills a header with its
 * cover, title, description and a buy, download or open button, and a StoreAdapter fills a list
 * that ends in a "more" footer. Slow work runs on plain threads: the UAID request, push
 * registration, cover downloads, the publish request and paging. Its results come back to the UI
 * thread through Handler messages (handled in handleMessage) or runOnUiThread. Every tap on an
 * issue passes the same access rule, then goes to purchase, to a patch check and the viewer, or to
 * StorageActivity for download. A first launch with no UAID shows a gender dialog, then an age
 * dialog, then requests a UAID and saves it.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrorel.arena.R;
import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.billing.N2GBillingHandler.OnPurchaseListener;
import com.dravatix.billing.N2GBillingHandler.Subscription;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.messagemanager.PushServiceRegister;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.library.networkmanager.PatchDownload;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.library.windowmanager.adapter.StoreAdapter;
import com.dravatix.sdk.AdView;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The activity is its own Handler.Callback, so any message posted to myHandler, even one sent from
 * a worker thread, is handled in handleMessage on the main thread. It is also the click listener
 * for the header, toolbar and footer views that initView wires up.
 */
public class StoreActivity extends Activity implements Handler.Callback, OnClickListener {

    /**
     * These are message codes for myHandler. handleMessage switches on msg.what, so each value
     * must stay distinct from every other code here, ERROR_SMALL_FILESYSTEM included.
     */
    public static final int SEND_UAID = 1;
    public static final int SHOW_PROGRESS = 2;
    public static final int END_PROGRESS = 3;
    public static final int SEND_UAID_OK = 4;
    public static final int SAVE_UAID = 5;
    public static final int GET_ISSUE_SMALL_COVERS = 6;
    public static final int SET_ADAPTER = 7;
    public static final int UPDATE_VIEW = 8;
    public static final int UPDATE_LATEST_ISSUE_VIEW = 9;
    public static final int NEED_TO_FINISH = 10;
    public static final int GO_TO_VIEWER = 11;
    public static final int SEND_PUBLISHING_REQUEST = 12;
    
    /**
     * Posted by gotoDownload when FileManager reports that the file system is not available.
     * handleMessage turns it into the check-filesystem-size dialog.
     */
    public static final int ERROR_SMALL_FILESYSTEM = 100;
    
    /**
     * Created in onCreate on the main thread's looper. It must exist before checkUAIDAvailable and
     * initView run, because the dialogs from the first and the cover request from the second post
     * to it.
     */
    private Handler myHandler;
    
    /**
     * Filled from IssueHandler's DB list in onCreate and again in onResume. Element 0 is used
     * throughout as the header issue, and finish writes the whole list back to the database.
     */
    private ArrayList<Issue> issueList = null;

    private StoreAdapter store_adapter = null;
    
    private ListView listView;
    private View footer;
    private ImageButton footerBT;
    private ImageButton storageBT = null;
    private ImageButton walletBT = null;
    private ImageButton informationBT = null;
    private Context context = null;
    /**
     * Back-key window flag. The first press sets it and queues NEED_TO_FINISH for 1500 ms later,
     * which clears it. A second press while it is still true finishes the activity.
     */
    private Boolean bExit = false;
    
    private ProgressDialog pDialog = null;
    
    // for request publishing
    private ImageButton ibRequestPublishing;

    // for SDK
    private AdView banner_ad;
    private AdView loadingAdView;
    /**
     * Static, so the value outlives this instance. Once showLoadingAD reports the ad as shown,
     * later onCreate calls skip it until setOnShowLoadingAD sets the flag back to false.
     */
    private static boolean loadingAdShown = false;
    
    // for plugin
    private N2GBillingHandler billingHandler;
    private Button btnSubscription;

    private TextView title;
    private TextView description;
    private ImageView downloadView;
    private ImageView cover;
    
    private ProgressBar waiting_cover;
    private ImageView new_tag;
    
    private CookieManager cookieManager;
    
    /**
     * Kept as fields while the first-run dialogs are open. Dismissing the gender dialog builds and
     * shows the age dialog.
     */
    private GenderDialog genderDialog;
    private AgeDialog    ageDialog;
    

    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity);

        context = this.getApplicationContext();
        
        // This one instance answers every purchase check and purchase request in the activity, for
        // single issues and for the whole media.
        billingHandler = N2GBillingHandler.getInstance();
                
        //Load Your Title Ads
        if(!loadingAdShown) {
        	loadingAdView = new AdView(this, DEFINE.DEF_SDKAD_ISSUE_ID, DEFINE.DEF_SDKAD_LD_SLOT_ID);
        	// The flag takes showLoadingAD's return value, so a show that returns false leaves it
        	// false and the next onCreate tries again.
        	loadingAdShown = loadingAdView.showLoadingAD();
        }
        
        // Must come before checkUAIDAvailable, whose dialog chain ends by posting SEND_UAID to
        // this handler.
        myHandler = new Handler(this);


        checkUAIDAvailable();

        // Loaded before initView, which reads issueList's size and first element to fill the
        // header.
        issueList = IssueHandler.me().getDbList();
        
        // init main view
        initView();
    }

    /**
     * Message dispatch on the main thread. Network work for SEND_UAID, GET_ISSUE_SMALL_COVERS and
     * SEND_PUBLISHING_REQUEST is moved onto new threads. Those threads post their results back.
     * Returning true marks every message as handled.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case SEND_UAID:
            new Thread() {
                public void run() {
                    sendRequestUAID();
                }
            }.start();
            break;

        case SHOW_PROGRESS:
            showProgressDialog();
            break;

        case END_PROGRESS:
            endProgressDialog();
            break;
            
        // Runs after the worker thread has set DEFINE.uaid. It chains to SAVE_UAID so that the
        // value is written on the main thread.
        case SEND_UAID_OK:
            myHandler.sendEmptyMessage(SAVE_UAID);
            break;
            
        case SAVE_UAID:
            saveUAID();
            break;
            
        case GET_ISSUE_SMALL_COVERS:
            // The issue to fetch covers for arrives in msg.obj. It is copied into a final local so
            // the new thread's run method can use it.
            final Issue coverIssue = (Issue)msg.obj;
            new Thread() {
                public void run() {
                    getIssueSmallCovers(coverIssue);
                }
            }.start();
            break;
            
        case SET_ADAPTER:
            new Thread() {
                public void run() {
                    addAdapterToGrid();
                }
            }.start();
            break;
            
        case UPDATE_VIEW:
            // Posted by getIssueSmallCovers when the issue it handled is not the header issue, so
            // only the list rows redraw with the new cover.
            store_adapter.notifyDataSetChanged();
            break;
            
        case UPDATE_LATEST_ISSUE_VIEW:
            updateLatestIssueCover();
            break;
            
        // Arrives 1500 ms after the first Back press and closes the double-press window, so the
        // next Back shows the toast again.
        case NEED_TO_FINISH:
            bExit = false;
            break;
            
        // Posted by checkPatch's callbacks. It closes the waiting dialog before the viewer version
        // check in gotoViewer.
        case GO_TO_VIEWER:
            endProgressDialog();
            gotoViewer((Issue)msg.obj);
            break;
            
        case ERROR_SMALL_FILESYSTEM:
            showFileSystemError();
            break;
            
        case SEND_PUBLISHING_REQUEST:
            new Thread() {
                public void run() {
                    sendPublishing();
                }
            }.start();
            break;
        }
        return true;
    }

    /**
     * Offers four items: monthly, annual, the store page and cancel. setItems reports the tapped
     * position as which, in array order, so cases 0 to 3 must stay in step with the items array.
     */
    private void showSubscriptionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.subscription_title);
        
        CharSequence[] items = new CharSequence[]{getString(R.string.monthly_subscription), getString(R.string.annual_subscription), getString(R.string.play_store), getString(android.R.string.cancel)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case 0:
                    // On success the adapter redraws so its rows can reflect the subscription. On
                    // failure the callback is empty and the screen stays as it is.
                    billingHandler.requestMagazinePurchase(StoreActivity.this, DEFINE.DEF_MEDIA_ID, Subscription.MONTHLY, new OnPurchaseListener() {
                        @Override
                        public void onSucceed() {
                            if(store_adapter != null) {
                                store_adapter.notifyDataSetChanged();
                            }
                        }
                        @Override
                        public void onFailed() {
                        }
                    });
                    break;
                    
                case 1:
                    billingHandler.requestMagazinePurchase(StoreActivity.this, DEFINE.DEF_MEDIA_ID, Subscription.ANNUAL, new OnPurchaseListener() {
                        @Override
                        public void onSucceed() {
                            if(store_adapter != null) {
                                store_adapter.notifyDataSetChanged();
                            }
                        }
                        @Override
                        public void onFailed() {
                        }
                    });
                    break;
                    
                case 2:
                    // Opens DEF_MAGAZINE_MARKET_URI through an ACTION_VIEW intent, leaving the
                    // system to pick the app that handles it.
                    Uri uri = Uri.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                    break;
                    
                case 3:
                    break;
                    
                }
            }
        });
        builder.show();
    }
    
    /**
     * Tells the tapped view apart by comparing ids against the fields initView found, checking
     * them one after another in a fixed order, so the first matching branch wins.
     */
    public void onClick(View v) {

        if (v.getId() == storageBT.getId()) {
            Intent intent = new Intent(this, StorageActivity.class);
            startActivity(intent);
        } else if (v.getId() == walletBT.getId()) {
            Intent intent = new Intent(this, StoreWalletActivity.class);
            startActivity(intent);
            // The wallet screen replaces this one. finish also writes issueList back through
            // IssueHandler.
            finish();
        } else if (v.getId() == informationBT.getId()) {
            Intent intent = new Intent(this, InformationActivity.class);
            startActivity(intent);
            // Slides the information screen in with the up animation and no exit animation for
            // this screen.
            overridePendingTransition(R.anim.up, 0);
        } else if (v.getId() == footerBT.getId()) {
        	// Asks for one more page on a new thread; the list or the dialog follows on the UI
        	// thread. A false result means there are no more pages, and the user is told so instead.
        	new Thread() {
        		public void run() {
        	// Asks for one page past the current count, so with a count of 2 it requests page 3.
        	final boolean more = IssueHandler.me().setPageCount(getApplicationContext(), IssueHandler.me().getPageCount() + 1);
        	runOnUiThread(new Runnable() {
        		public void run() {
        	if(more) {
        		// Reloads the DB list before the adapter re-reads it with updateList, so the new
        		// page's issues appear after notifyDataSetChanged.
        		IssueHandler.me().synchronizeDBList(getApplicationContext());
	            store_adapter.updateList();
	            store_adapter.notifyDataSetChanged();
        	} else {
        		// more issues dialog
                AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();
                dlg.setTitle(context.getString(R.string.normal_information));
                dlg.setMessage(context.getString(R.string.no_more_issues));
                dlg.setButton(getString(R.string.normal_cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dlg.dismiss();
                    }
                });
                dlg.show();
        	}
        		}
        	});
        		}
        	}.start();
        } else if(v.getId() == downloadView.getId()) {
        	// The header button always acts on element 0 of issueList, not on the tag set on the
        	// view.
        	Issue issue = issueList.get(0);
        	
            // This is the access rule also used by mBtnClickListener and onResume. An issue is
            // open to the user when DEF_CHECK_APP is set, when its charged flag is anything other
            // than "Y", or when the single issue or the whole media has been bought.
            if(DEFINE.DEF_CHECK_APP || !"Y".equals(issue.getChargedItem()) 
                    || billingHandler.isIssuePurchased(this, issue.getIssueId()) 
                    || billingHandler.isMediaPurchased(context, DEFINE.DEF_MEDIA_ID)) {
        		// A valid local content path means the issue is already stored, so it goes through
        		// the patch check and on to the viewer. Without one, the download flow starts.
        		if(FileManager.isValidIssuePath(issue.getMyContentPath())) {
        			checkPatch(issue);
        		} else {
        			gotoDownload(issue);
        		}
            } else {
                // On success only the header button's look changes, to open or download by the
                // stored path. The next tap checks the access rule again and follows the open
                // path.
                billingHandler.requestMagazinePurchase(this, issue.getIssueId(), new OnPurchaseListener() {
                    @Override
                    public void onSucceed() {
                        Issue issue = issueList.get(0);
                        if(FileManager.isValidIssuePath(issue.getMyContentPath())) {
                            downloadView.setImageResource(R.drawable.button_contents_txt_showme);
                            downloadView.setBackgroundResource(R.drawable.button_normal_blue_round);
                        } else {
                            downloadView.setImageResource(R.drawable.button_contents_txt_download);
                            downloadView.setBackgroundResource(R.drawable.button_normal_black_round);
                        }
                    }
                    
                    @Override
                    public void onFailed() {
                    }
                });
            }
        } else if(v.getId() == btnSubscription.getId()) {
            showSubscriptionAlert();
        } else if(v.getId() == cover.getId()) {
        	// initView sets the cover's tag to the header issue. Its id is used to read a fresh
        	// copy from the database, and that copy goes to the detail screen.
        	final Issue issue = (Issue) v.getTag();

        	Issue storedIssue = IssueHandler.me().getOneIssueFromDB(context, issue.getIssueId());
            
            Intent intent = new Intent(context, IssueDetailActivity.class);
            intent.putExtra("issue", storedIssue);
            startActivity(intent);
        } else if(v.getId() == ibRequestPublishing.getId()) {
        	// With an empty list there is no issue to publish, so the tap does nothing.
        	if(issueList.size() <= 0)
        		return;
        	
	        Issue issue = issueList.get(0);
	        // Status "CF" is the only state that offers a publish request. Any other status shows
	        // the already-published dialog.
	        if(issue.getStatus().equals("CF")) {
	        	requestPublishing();
	        } else {
            	AlertDialog dlg = new AlertDialog.Builder(this).create();
        		dlg.setTitle(getString(R.string.request_publish_title));
                dlg.setMessage(context.getString(R.string.already_published));
                dlg.setButton(getString(R.string.normal_ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dlg.dismiss();
                    }
                });
                dlg.show();
	        }
        }
    }

    /**
     * Applies the same button styling as onResume without reloading issueList. A charged, unpaid
     * issue shows buy on black; a stored one shows open on blue; anything else shows download on
     * black.
     */
    private void refreshIssueUI() {
        if(issueList != null && issueList.size() > 0) {
            Issue issue = issueList.get(0);
            if(!DEFINE.DEF_CHECK_APP && "Y".equals(issue.getChargedItem())
                    && !billingHandler.isIssuePurchased(this, issue.getIssueId())
                    && !billingHandler.isMediaPurchased(context, DEFINE.DEF_MEDIA_ID)) {
                downloadView.setImageResource(R.drawable.selector_main_btn_buy);
                downloadView.setBackgroundResource(R.drawable.button_normal_black_round);
            } else if(FileManager.isValidIssuePath(issue.getMyContentPath())) {
                downloadView.setImageResource(R.drawable.button_contents_txt_showme);
                downloadView.setBackgroundResource(R.drawable.button_normal_blue_round);
            } else {
                downloadView.setImageResource(R.drawable.button_contents_txt_download);
                downloadView.setBackgroundResource(R.drawable.button_normal_black_round);
            }
        }
        
        // The adapter is kept across layout rebuilds and is created only when missing, so its rows
        // keep their state.
        if(store_adapter == null) {
            store_adapter = new StoreAdapter(StoreActivity.this, mBtnClickListener,mImgClickListener, myHandler);
        }
        store_adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onResume() {
        // Reloads the list each time the screen returns, so downloads or purchases made on other
        // screens change the header button.
        issueList = IssueHandler.me().getDbList();

        // Same three-way button styling as refreshIssueUI. It runs after initView on first start,
        // so here the buy state replaces the open or download look set there.
        if(issueList != null && issueList.size() > 0) {
            Issue issue = issueList.get(0);
            if(!DEFINE.DEF_CHECK_APP && "Y".equals(issue.getChargedItem())
                    && !billingHandler.isIssuePurchased(this, issue.getIssueId())
                    && !billingHandler.isMediaPurchased(context, DEFINE.DEF_MEDIA_ID)) {
                downloadView.setImageResource(R.drawable.selector_main_btn_buy);
                downloadView.setBackgroundResource(R.drawable.button_normal_black_round);
            } else if(FileManager.isValidIssuePath(issue.getMyContentPath())) {
                downloadView.setImageResource(R.drawable.button_contents_txt_showme);
                downloadView.setBackgroundResource(R.drawable.button_normal_blue_round);
            } else {
                downloadView.setImageResource(R.drawable.button_contents_txt_download);
                downloadView.setBackgroundResource(R.drawable.button_normal_black_round);
            }
        }
        
        if(store_adapter == null) {
            store_adapter = new StoreAdapter(StoreActivity.this, mBtnClickListener,mImgClickListener, myHandler);
        }
        store_adapter.notifyDataSetChanged();
        
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            // The first Back press shows a toast and opens a 1500 ms window, and a second press
            // inside it finishes. Returning true for both presses stops the default Back handling
            // from closing the activity on the first one.
            case KeyEvent.KEYCODE_BACK:
                if (!bExit) {
                    Toast toast = Toast.makeText(this, getString(R.string.back_key_confirm), 1000);
                    toast.show();
                    myHandler.sendEmptyMessageDelayed(NEED_TO_FINISH, 1500);
                    bExit = true;
                } else {
                    finish();
                }
                return true;
            }
        }

        // Other keys, and the key-up of Back, fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Setting the layout again replaces every view, so initView must find and wire them again
        // and add a newly inflated footer. refreshIssueUI then restores the buy, open or download
        // state.
        setContentView(R.layout.store_activity);
        initView();
        refreshIssueUI();
    }

    @Override
    public void finish() {
        // Writes the in-memory list, with any cover paths, status or flags changed on this screen,
        // back to the database before the activity closes. Both the Back path and the wallet
        // button come through here.
        IssueHandler.me().updateManyIssues(context, issueList);
        super.finish();
    }

    /**
     * Passed to StoreAdapter. It reads the Issue from the clicked view's tag and applies the same
     * access rule as the header button.
     */
    private OnClickListener mBtnClickListener = new OnClickListener() {
        public void onClick(View v) {
            Issue issue = (Issue) v.getTag();

            // A view whose tag holds no Issue gets the no-magazine dialog instead of any download
            // or viewer action.
            if (issue == null) {
                // dialog
                AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();
                dlg.setTitle(getString(R.string.normal_information));
                dlg.setMessage(getString(R.string.no_magazine));
                dlg.setButton(getString(R.string.normal_ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dlg.dismiss();
                    }
                });
                dlg.show();
            } else {
            	if(DEFINE.DEF_CHECK_APP || !"Y".equals(issue.getChargedItem()) 
            	        || billingHandler.isIssuePurchased(StoreActivity.this, issue.getIssueId()) 
            	        || billingHandler.isMediaPurchased(context, DEFINE.DEF_MEDIA_ID)) {
                    if(FileManager.isValidIssuePath(issue.getMyContentPath())) {
                        checkPatch(issue);
                    } else {
                        gotoDownload(issue);
                    }
            	} else {
            	    // The issue is copied into a final local so the purchase callback can read its
            	    // content path.
            	    final Issue item = issue;
            	    // On success the header button is restyled using this issue's content path:
            	    // open if the path is valid, download if not.
            	    billingHandler.requestMagazinePurchase(StoreActivity.this, issue.getIssueId(), new OnPurchaseListener() {
            	        @Override
            	        public void onSucceed() {
            	            if(FileManager.isValidIssuePath(item.getMyContentPath())) {
                                downloadView.setImageResource(R.drawable.button_contents_txt_showme);
                                downloadView.setBackgroundResource(R.drawable.button_normal_blue_round);
                            } else {
                                downloadView.setImageResource(R.drawable.button_contents_txt_download);
                                downloadView.setBackgroundResource(R.drawable.button_normal_black_round);
                            }
            	        }
            	        @Override
            	        public void onFailed() {
            	            
            	        }
            	            
            	    });
            	}
            }
        }
    };

    /**
     * Opens the detail screen with the tagged Issue exactly as the row holds it. The header cover
     * click instead reads a fresh copy from the database.
     */
    private View.OnClickListener mImgClickListener = new OnClickListener() {
        public void onClick(View v) {
            Issue issue = (Issue) v.getTag();

            Intent intent = new Intent(context, IssueDetailActivity.class);
            intent.putExtra("issue", issue);
            startActivity(intent);
        }
    };
    /**
     * Sets the static loading-ad flag. Passing false makes the next onCreate try the loading ad
     * again.
     */
    public static void setOnShowLoadingAD(boolean set){
    	loadingAdShown = set;
    }
    
    /**
     * Checks in order that a network is up, then whether the mobile-data warning applies, then
     * that the file system is available. The download itself is left to StorageActivity, which
     * receives the issue in the "download_issue" extra.
     */
    private void gotoDownload(final Issue issue) {
        if (NetworkStatusChecker.me().isEnabledNetwork(context) == true) {
            // Off Wi-Fi with get3gNetworkNoti true, the user must confirm before the download
            // starts. On Wi-Fi, or with the warning turned off, it goes ahead at once.
            if (NetworkStatusChecker.me().isConnectedWifi(context) == false && DEFINE.get3gNetworkNoti() == true) {
                AlertDialog dlg = new AlertDialog.Builder(this).create();
                dlg.setTitle(context.getString(R.string.normal_information));
                dlg.setMessage(context.getString(R.string.not_wifi_network_connected));
                dlg.setButton(getString(R.string.normal_cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dlg.dismiss();
                    }
                });
                dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (FileManager.me().isAvailableFileSystem()) {
                            // Marks the issue's download-stopped flag as "Y" and saves it before
                            // StorageActivity opens with it.
                            issue.setDownloadStopped("Y");
                            IssueHandler.me().updateOneIssue(context, issue);

                            Intent intent = new Intent(context, StorageActivity.class);
                            intent.putExtra("download_issue", issue);
                            startActivity(intent);

                            dlg.dismiss();
                        } else {
                            // When the file system is not available, the warning dialog stays open
                            // and the error dialog is shown through the handler.
                            myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
                        }
                    }
                });
                dlg.show();

            } else {
                if (FileManager.me().isAvailableFileSystem()) {
                    issue.setDownloadStopped("Y");
                    IssueHandler.me().updateOneIssue(context, issue);

                    Intent intent = new Intent(context, StorageActivity.class);
                    intent.putExtra("download_issue", issue);
                    startActivity(intent);
                } else {
                    myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
                }
            }
        } else {
            // With no network at all, the user only gets a cannot-download notice and nothing is
            // saved.
            AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.setTitle(context.getString(R.string.normal_information));
            dlg.setMessage(context.getString(R.string.cannot_download_progress));
            dlg.setButton(getString(R.string.normal_ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dlg.dismiss();
                }
            });
            dlg.show();
        }

    }

    /**
     * Shows the waiting dialog, then lets PatchDownload settle on one of three outcomes. A
     * finished update and a no-update result both post GO_TO_VIEWER with updateIssue. A needed
     * patch marks the issue and hands it to StorageActivity. Each callback closes the waiting
     * dialog first.
     */
    private void checkPatch(final Issue updateIssue) {
        showProgressDialog();
        PatchDownload pd = new PatchDownload(this, updateIssue);

        PatchDownload.OnFinishUpdateCb callback = new PatchDownload.OnFinishUpdateCb() {
			
			@Override
			public void onFinishUpdate(boolean bSuccess, String versionName,
					String major, String minor) {
				endProgressDialog();
	            if(DEFINE.DEBUG)
	            	Log.d(DEFINE.DEF_TAG, "onFinishUpdate " + major + " . " + minor);

	            // Posting through myHandler moves the viewer start onto the main thread, whatever
	            // thread the callback runs on.
	            Message m = Message.obtain(myHandler, GO_TO_VIEWER, updateIssue); 
	            myHandler.sendMessage(m);
			}
		};
		
		PatchDownload.OnNeedToDownloadPatchCb downloadcallback = new PatchDownload.OnNeedToDownloadPatchCb() {
			@Override
			public void onNeedToDownloadPatch(Issue issue, String downloadUrl) {
				endProgressDialog();
	            if(DEFINE.DEBUG)
	            	Log.d(DEFINE.DEF_TAG, "onNeedToDownloadPatch");

                // The issue that PatchDownload passes in is the one marked and saved here, and it
                // is sent to StorageActivity with the "download_issue" extra.
                issue.setDownloadStopped("Y");
                IssueHandler.me().updateOneIssue(context, issue);

                Intent intent = new Intent(context, StorageActivity.class);
                intent.putExtra("download_issue", issue);
                startActivity(intent);
			}
		};
		
		PatchDownload.OnDoNotUpdateCb donotUpdatecallback = new PatchDownload.OnDoNotUpdateCb() {
			
			@Override
			public void onDoNotNeedUpdate(Issue issue) {
				endProgressDialog();
	            if(DEFINE.DEBUG)
	            	Log.d(DEFINE.DEF_TAG, "onDoNotNeedUpdate");

	            Message m = Message.obtain(myHandler, GO_TO_VIEWER, updateIssue); 
	            myHandler.sendMessage(m);

			}
		};
		
		pd.setOnFinishUpdateCb(callback);
		pd.setOnNeedToDownloadPatchCb(downloadcallback);
		pd.setOnDoNotNeedUpdateCb(donotUpdatecallback);
		
		pd.startUpdate();
		
	}

    private void showProgressDialog() {
        // Each call builds a new dialog and overwrites pDialog, and endProgressDialog dismisses
        // only the latest one. It is not cancelable, so it stays up until END_PROGRESS or a
        // callback closes it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.dialog_popup_waiting));
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void endProgressDialog() {
        // Does nothing when no dialog has been made yet or it is already gone, so extra calls cost
        // nothing.
        if (pDialog != null) {
            if (pDialog.isShowing() == true) {
                pDialog.dismiss();
            }
        }
    }
    /**
     * Static holder for the issue under the version check. The cancel button of the
     * unsupported-viewer dialog reads it.
     */
    static Issue viewerIssue;
    private void gotoViewer(Issue issue) {
        // The viewer version is fixed at "1.0". The major part is the text before the dot ("1")
        // and the minor part the text after it ("0").
        String viewer_major_version = "1.0".substring(0, "1.0".indexOf("."));
        String viewer_minor_version = "1.0".substring("1.0".indexOf(".")+1, "1.0".length());
        viewerIssue = issue;
        // A higher major than the required one is enough; an equal major needs at least the
        // required minor. A requirement of 1.0 or 0.5 opens the viewer directly. A requirement of
        // 1.2 shows the unsupported-viewer dialog.
        if (!(Integer.valueOf(viewer_major_version) > Integer.valueOf(issue.getRequiredViewerMajorVersion())
                || Integer.valueOf(viewer_major_version) >= Integer.valueOf(issue.getRequiredViewerMajorVersion()) 
                && Integer.valueOf(viewer_minor_version) >= Integer.valueOf(issue.getRequiredViewerMinorVersion()))) {
            // Cancel still starts the viewer with viewerIssue. OK opens the market page and then
            // ends the process with System.exit(0).
            AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.setTitle(getString(R.string.normal_information));
            dlg.setMessage(getString(R.string.not_support_viewer));
            dlg.setButton(getString(R.string.normal_cancel),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
    	    		DEFINE.startViewerForResult(StoreActivity.this, viewerIssue);
                }
            });
            dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Uri uri = Uri.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                    
                    System.exit(0);
                }
            });
            dlg.show();
        } else {
    		// Starts the viewer for a result, which comes back through onActivityResult.
    		DEFINE.startViewerForResult(StoreActivity.this, issue);
        }
    }
    
    private void showFileSystemError() {
        // Posted as ERROR_SMALL_FILESYSTEM from gotoDownload; the only action is to dismiss it.
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.setTitle(context.getString(R.string.normal_information));
        dlg.setMessage(context.getString(R.string.check_filesystem_size));
        dlg.setButton(getString(R.string.normal_ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * No UAID asks for gender and age, then requests one. A UAID without a push registration id
     * registers on a background thread. When both exist, nothing is done.
     */
    private void checkUAIDAvailable() {
        if (DEFINE.uaid.length() == 0) {
            OptionDialog4Gender();
        } else if(DEFINE.getRegistrationId().length() == 0){
            new Thread() {
                public void run() {
                    sendRegisterPushService();
                }
            }.start();
        }
    }

    /**
     * The two callers in this class, checkUAIDAvailable and saveUAID, both run it on a new thread.
     */
    public void sendRegisterPushService() {
        PushServiceRegister.me().registerPushService(context);
    }
    
    /**
     * Wires every view in store_activity plus a newly inflated footer. onCreate and
     * onConfigurationChanged both call it right after setContentView.
     */
    private void initView() {
        if (store_adapter == null) {
            store_adapter = new StoreAdapter(StoreActivity.this, mBtnClickListener,mImgClickListener, myHandler);
        }
        
        listView = (ListView) findViewById(R.id.list);
        // Passing null to setDivider removes the separators between rows.
        listView.setDivider(null);
        footer = this.getLayoutInflater().inflate(R.layout.footer, null, false);
        // The footer is added before setAdapter and holds the more-issues button that loads the
        // next page.
        listView.addFooterView(footer);
        footerBT = (ImageButton) footer.findViewById(R.id.more_issues);
        footerBT.setOnClickListener(this);
        
        listView.setAdapter(store_adapter);
        
        storageBT = (ImageButton) findViewById(R.id.go_storage);
        storageBT.setOnClickListener(this);
        btnSubscription = (Button)findViewById(R.id.btn_subscription);
        // The subscription button is shown and wired only when DEF_HAS_SUBSCRIPTION is true.
        // Otherwise it keeps its layout state and gets no listener.
        if(DEFINE.DEF_HAS_SUBSCRIPTION) {
            btnSubscription.setVisibility(View.VISIBLE);
            btnSubscription.setOnClickListener(this);
        }
        walletBT = (ImageButton) findViewById(R.id.wallet);
        walletBT.setOnClickListener(this);
        informationBT = (ImageButton) findViewById(R.id.information);
        informationBT.setOnClickListener(this);
        
        // With DEF_CHECK_APP set, the banner ad is hidden and the publish-request button is shown.
        // Its label follows the first issue's status: "CF" offers a request, any other status
        // shows it as complete.
        if(DEFINE.DEF_CHECK_APP) {
            banner_ad = (AdView)findViewById(R.id.banner_ad);
            banner_ad.setVisibility(View.GONE);
            
            ibRequestPublishing = (ImageButton) findViewById(R.id.request);
            ibRequestPublishing.setVisibility(View.VISIBLE);
            ibRequestPublishing.setOnClickListener(this);
            
            if(issueList.size() > 0){
		        Issue issue = issueList.get(0);
	            if(issue.getStatus().equals("CF")) {
	            	ibRequestPublishing.setImageResource(R.drawable.button_contents_txt_request_publishing);
	            	ibRequestPublishing.setBackgroundResource(R.drawable.button_normal_black_round);
	            } else {
	            	ibRequestPublishing.setImageResource(R.drawable.button_contents_txt_complete_publishing);
	            	ibRequestPublishing.setBackgroundResource(R.drawable.button_normal_blue_round);
	            }
            }
        }
        
        downloadView = (ImageButton)findViewById(R.id.button);

        if(issueList.size() > 0) {
        	final Issue issue = issueList.get(0);

        	cover = (ImageView)findViewById(R.id.cover);
        	// If the stored large cover matches the server URL, it is decoded from the cover
        	// directory straight away. Otherwise GET_ISSUE_SMALL_COVERS starts a download, which
        	// later posts UPDATE_LATEST_ISSUE_VIEW to draw it.
        	if(FileManager.isEqualCoverPath(issue.getLargeCoverUrl(), issue.getMyLargeCoverPath())) {
        		Bitmap bit = BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath()); 
        		cover.setImageBitmap(bit);
        	} else {
        		Message msg = Message.obtain(myHandler, GET_ISSUE_SMALL_COVERS, issueList.get(0)); 
                myHandler.sendMessage(msg);
        	}
        	cover.setOnClickListener(this);
        	cover.setTag(issue);
        	
        	new_tag = (ImageView)findViewById(R.id.new_tag);
        	// A badge value containing "Y" anywhere switches the tag to the event background. Any
        	// other value leaves the layout's tag as it is.
        	if(issue.getEventBadge().contains("Y")) {
        		new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_new_event);
        	}
        	
            title = (TextView)findViewById(R.id.title);
            title.setText(issue.getIssueName());
            // Title and description use the bold and regular typefaces stored in DEFINE.
            title.setTypeface(DEFINE.nanum_bold_face);
            
	        description = (TextView)findViewById(R.id.description);
	        description.setText(issue.getIssueDesc());
	        description.setTypeface(DEFINE.nanum_face);
        	
            // This only chooses between open and download. The buy state is applied in onResume,
            // which runs after onCreate.
            if(FileManager.isValidIssuePath(issue.getMyContentPath())) {
                downloadView.setImageResource(R.drawable.button_contents_txt_showme);
                downloadView.setBackgroundResource(R.drawable.button_normal_blue_round);
            } else {
                downloadView.setImageResource(R.drawable.button_contents_txt_download);
                downloadView.setBackgroundResource(R.drawable.button_normal_black_round);
            }
            downloadView.setOnClickListener(this);
            downloadView.setTag(issue);
            
        } else {
            // An empty list shows a no-contents dialog, and the header views keep their layout
            // defaults.
            AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.setTitle(context.getString(R.string.normal_information));
            dlg.setMessage(context.getString(R.string.no_contents));
            dlg.setButton(getString(R.string.normal_ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dlg.dismiss();
                }
            });
            dlg.show();
        }
        
    }
    
    /**
     * Both first-run dialogs are not cancelable, so the user finishes each one. The chain runs
     * gender, then age, then SEND_UAID, each step started by the previous dialog's dismissal.
     */
    private void OptionDialog4Gender() {
        genderDialog = GenderDialog.build(this);
        genderDialog.setCancelable(false);
        
        genderDialog.setOnDismissListener(new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface arg0) {
                OptionDialog4Age();
                
            }
        });   
        genderDialog.show();
    }
    
    private void OptionDialog4Age() {
        ageDialog = AgeDialog.build(this);
        ageDialog.setCancelable(false);
        ageDialog.setOnDismissListener(new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Closing the age dialog posts SEND_UAID, and handleMessage runs sendRequestUAID
                // on a new thread.
                myHandler.sendEmptyMessage(SEND_UAID);
            }
        });   
        ageDialog.show();
    }
    
    
    // get uaid
    private boolean sendRequestUAID() {
        // Runs on a worker thread. A null stream leaves DEFINE.uaid unchanged but still posts
        // SEND_UAID_OK, so saveUAID runs either way. Only an exception skips that message and
        // returns false.
        boolean ret = false;

        try {
            RequestSender rs = new RequestSender();
        
           
            if(DEFINE.DEBUG)
            	Log.d(DEFINE.DEF_TAG, XMLMaker.me().RequestUAID());
            
            InputStream is = rs.sendRequest(XMLMaker.me().RequestUAID());
            if (is != null) {
                DEFINE.uaid = JSONParser.me().parseRequestUAID(is);
                
            }

            // save uaid
            myHandler.sendEmptyMessage(SEND_UAID_OK);
            
            ret = true;
            

        } catch (Exception e) {
            if(DEFINE.DEBUG)
            	Log.d(DEFINE.DEF_TAG, "StoreActivity:sendRequestUAID");
            
            e.printStackTrace();
        }

        return ret;
    }

    // save uaid
    private void saveUAID() {
        // Writes the user information through DEFINE on the main thread, then registers for push
        // on a new thread if no registration id exists yet.
        DEFINE.writeUserInformationValue();
        
        if(DEFINE.getRegistrationId().length() == 0) {
            new Thread() {
                public void run() {
                    sendRegisterPushService();
                }
            }.start();
        }
    }
    
    // adapter
    private void addAdapterToGrid() {

        // Attaches the adapter to the list, then queues a cover fetch for the first issue through
        // GET_ISSUE_SMALL_COVERS.
        if (store_adapter == null) {
            store_adapter = new StoreAdapter(StoreActivity.this, mBtnClickListener, mImgClickListener, myHandler);
        }
        
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(store_adapter);

        Message msg = Message.obtain(myHandler, GET_ISSUE_SMALL_COVERS, issueList.get(0));
        myHandler.sendMessage(msg);
        
    }

    // cover
    private void getIssueSmallCovers(Issue _issue) {
        // Fetches the large cover and then the small cover of one issue, each only when needed. A
        // cover's file name is the URL text after the last slash, so a URL ending in /c/a12.jpg
        // gives "a12.jpg". A null URL or path leaves that name empty.
        InputStream is;
       
        if (_issue != null) {
            Boolean bReplace = false;
            String _updateIssueId = _issue.getIssueId();

            try {
            	//Get the downloaded large cover
	        	String largeServerFileName = "", largeLocalFileName = "";
	        	
	        	if(_issue.getLargeCoverUrl() != null)
	        		largeServerFileName = _issue.getLargeCoverUrl().substring(_issue.getLargeCoverUrl().lastIndexOf("/")+1);
	        	if(_issue.getMyLargeCoverPath() != null) 
	        		largeLocalFileName = _issue.getMyLargeCoverPath().substring(_issue.getMyLargeCoverPath().lastIndexOf("/")+1);
	    		
                // A download happens when no file exists under the server's name, or when the
                // stored name differs. The names are compared without regard to case, so a stored
                // "A12.JPG" matches "a12.jpg", and if that file exists nothing is fetched.
                if(!FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + largeServerFileName) || largeServerFileName.compareToIgnoreCase(largeLocalFileName) != 0 ) {
			        RequestSender rs = new RequestSender();
			        
		    		//매거진 다운 받을때 이전 표지가 있으면 삭제
	    		    if(largeServerFileName.compareToIgnoreCase(largeLocalFileName) != 0)
	        	    {
	    		    	FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, largeLocalFileName);
	        	    } 
		        	
			        is = rs.sendRequestForDataReceive(_issue.getLargeCoverUrl()).getEntity().getContent();
			        bReplace = FileManager.me().saveCoverFile(is, DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, largeServerFileName);
			        
        			// The stored path changes only when saveCoverFile reports success, so a failed
        			// save keeps the old name and the next call tries again.
        			if(bReplace) {
        				_issue.setMyLargeCoverPath(largeServerFileName); 
        			}
                }
                
                //Get the downloaded small cover
	        	String smallServerFileName = "", smallLocalFileName = "";
	        	
	        	if(_issue.getSmallCoverUrl() != null)
	        		smallServerFileName = _issue.getSmallCoverUrl().substring(_issue.getSmallCoverUrl().lastIndexOf("/")+1);
	        	if(_issue.getMySmallCoverPath() != null) 
	        		smallLocalFileName = _issue.getMySmallCoverPath().substring(_issue.getMySmallCoverPath().lastIndexOf("/")+1);
	    		
                // Same test and file-name rule as the large cover, applied to the small-cover URL
                // and path.
                if(!FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + smallServerFileName) || smallServerFileName.compareToIgnoreCase(smallLocalFileName) != 0 ) {
                	if(_issue.getSmallCoverUrl() != null)
                		smallServerFileName = _issue.getSmallCoverUrl().substring(_issue.getSmallCoverUrl().lastIndexOf("/")+1);
    	        	if(_issue.getMySmallCoverPath() != null) 
    	        		smallLocalFileName = _issue.getMySmallCoverPath().substring(_issue.getMySmallCoverPath().lastIndexOf("/")+1);
    	        	
		    		//매거진 다운 받을때 이전 표지가 있으면 삭제
	    		    if(smallServerFileName.compareToIgnoreCase(smallLocalFileName) != 0)
	        	    {
	    		    	FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, smallLocalFileName);
	        	    } 
		        	
			        RequestSender rs = new RequestSender();
			        is = rs.sendRequestForDataReceive(_issue.getSmallCoverUrl()).getEntity().getContent();
			        bReplace = FileManager.me().saveCoverFile(is, DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, smallServerFileName);
			        
        			if(bReplace) {
        				_issue.setMySmallCoverPath(smallServerFileName); 
        			}
                }
			    
			    // Saves both cover paths to the database. Any exception thrown earlier in the
			    // block skips this save.
			    IssueHandler.me().updateOneIssue(getApplicationContext(), _issue);
			    
            } catch (Exception e) {
                if (DEFINE.DEBUG) { Log.d(DEFINE.DEF_TAG, "StoreActivity:getIssueSmallCovers"); }
            } finally {
                // Runs on success and on failure. It stops this issue's row spinner, then asks the
                // UI thread to redraw: the header cover when _issue is the list's first element by
                // reference, otherwise the list.
                store_adapter.stopProgressBar(_updateIssueId);
                
                if(issueList.size() > 0){
    	        	if(issueList != null && issueList.get(0) == _issue) {
    	        		myHandler.sendEmptyMessage(UPDATE_LATEST_ISSUE_VIEW);
    	        	}
    	        	else {
    	        		myHandler.sendEmptyMessage(UPDATE_VIEW);
    	        	}
                }
            }            
        } 
    }

    private void updateLatestIssueCover() {
        Issue issue = issueList.get(0);
        // Decodes the large cover only when its stored name is non-empty and contains ".jpg" or
        // ".png". Any other name leaves the current image in place.
        if(issue.getMyLargeCoverPath() != null && issue.getMyLargeCoverPath().length() > 0 &&
                (issue.getMyLargeCoverPath().contains(".jpg") || issue.getMyLargeCoverPath().contains(".png"))) {
            Bitmap bit = BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath()); 
            cover.setImageBitmap(bit);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands every activity result, the viewer's included, to DEFINE.writeViewerResult.
        DEFINE.writeViewerResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void requestPublishing() {
    	// Asks the user to confirm before a publish request is sent; cancel only dismisses the
    	// dialog.
    	AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(getString(R.string.request_publish_title));
        dlg.setMessage(context.getString(R.string.request_publish_body));
        dlg.setButton(getString(R.string.normal_cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dlg.dismiss();
            }
        });
        dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
    			// SHOW_PROGRESS is queued ahead of SEND_PUBLISHING_REQUEST on the same handler, so
    			// the waiting dialog is up before the worker thread starts.
    			myHandler.sendEmptyMessage(SHOW_PROGRESS);
	        	myHandler.sendEmptyMessage(SEND_PUBLISHING_REQUEST);
				
			}
        	
        });
        dlg.show();
    }
    
    /**
     * Runs on a thread that handleMessage starts; views are updated back on the UI thread.
     * END_PROGRESS is posted last, after the result dialog is shown.
     */
    private void sendPublishing() {
		RequestSender rs = new RequestSender();
		// Sends the request with the first issue's id. The boolean from parsePublishResult decides
		// which dialog appears.
		InputStream is = rs.sendLoginRequest(XMLMaker.me().RequestPublish(issueList.get(0).getIssueId()));
		final boolean result = JSONParser.me().parsePublishResult(is);
		
		runOnUiThread(new Runnable() {
			public void run() {
        if(result) {
        	ibRequestPublishing.setImageResource(R.drawable.button_contents_txt_complete_publishing);
        	ibRequestPublishing.setBackgroundResource(R.drawable.button_normal_blue_round);
        	Issue issue = issueList.get(0);
        	// Setting the status to "OK" takes the issue out of the "CF" state, so the next tap on
        	// the button shows the already-published dialog.
        	issue.setStatus("OK");
        	IssueHandler.me().updateOneIssue(context, issue);
        	
        	AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();
    		dlg.setTitle(getString(R.string.request_publish_title));
            dlg.setMessage(getString(R.string.request_publish_ok));
            dlg.setButton(getString(R.string.normal_ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dlg.dismiss();
                }
            });
            dlg.show();
        } else {
        	AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();
    		dlg.setTitle(getString(R.string.request_publish_title));
            dlg.setMessage(getString(R.string.request_publish_again));
            dlg.setButton(getString(R.string.normal_ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dlg.dismiss();
                }
            });
            dlg.show();
        }
        myHandler.sendEmptyMessage(END_PROGRESS);
			}
		});
    }
}
