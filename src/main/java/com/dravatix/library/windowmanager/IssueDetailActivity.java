/*
 * Shows one issue passed in the launching Intent under "issue": its title, description, large
 * cover, up to three preview images, a new/event tag and one action button. The button's look
 * depends on purchase state and on whether the issue's content is already on disk. Missing preview
 * images are fetched on worker threads, which report back through a Handler bound to this
 * activity. That handler also drives the move to the viewer and the storage-full error, so view
 * work stays on the main thread. Pressing the button either starts a purchase, checks for a patch
 * and opens the viewer, or hands the issue to StorageActivity for download.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorel.arena.R;
import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.library.networkmanager.PatchDownload;
import com.dravatix.library.networkmanager.RequestSender;

import java.io.InputStream;
import java.util.ArrayList;

public class IssueDetailActivity extends Activity implements View.OnClickListener, Handler.Callback {
	/**
	 * Message codes handled by handleMessage. The three GET_CONTEXT codes also serve as the state
	 * argument of getIssueContexts, which uses them to pick the preview slot to fetch.
	 */
	private static final int GET_CONTEXT1_IMAGE = 1;
	private static final int GO_TO_VIEWER = 5;
	private static final int GET_CONTEXT2_IMAGE = 2;
	private static final int GET_CONTEXT3_IMAGE = 3;
	private static final int UPDATE_CONTEXT = 4;
	private static final int ERROR_SMALL_FILESYSTEM = 100;
	/**
	 * Set once updateContextImages has written the refreshed preview paths back through
	 * IssueHandler.
	 */
	boolean bUpdated = false;

	private ImageButton downloadBT;
	private ImageView finishBT;
	private ImageView context1, context2, context3;
	private ImageView cover, newTag;
	private TextView title, descriptions, big_title;
	/**
	 * Created in initView with this activity as its callback, so every message is processed by
	 * handleMessage on the thread that ran onCreate.
	 */
	private Handler myHandler;
	private Context context;
	private Issue myIssue;
	private N2GBillingHandler billingHandler;
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what)
		{
		case GET_CONTEXT1_IMAGE:
			new Thread() {
				public void run() {
					getIssueContexts(GET_CONTEXT1_IMAGE);
				}
			}.start();
			break;
		case GET_CONTEXT2_IMAGE:
			new Thread() {
				public void run() {
					getIssueContexts(GET_CONTEXT2_IMAGE);
				}
			}.start();
			break;
		case GET_CONTEXT3_IMAGE:
			new Thread() {
				public void run() {
					getIssueContexts(GET_CONTEXT3_IMAGE);
				}
			}.start();
			break;
		case UPDATE_CONTEXT:
			updateContextImages();
			break;
		case GO_TO_VIEWER:
			gotoViewer();
			break;
		case ERROR_SMALL_FILESYSTEM:
			showFileSystemError();
			break;
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initView, which looks up every view by id.
		setContentView(R.layout.issue_detail_activity);
		
		billingHandler = N2GBillingHandler.getInstance();
		
		initView();
	}
	
	private void initView() {
		myHandler = new Handler(this);
		context = getApplicationContext();

		finishBT = (ImageView)findViewById(R.id.finish);
		finishBT.setOnClickListener(this);
		
		context1 = (ImageView)findViewById(R.id.context1);
		context2 = (ImageView)findViewById(R.id.context2);
		context3 = (ImageView)findViewById(R.id.context3);
		cover = (ImageView)findViewById(R.id.cover);
		title = (TextView)findViewById(R.id.title);
		descriptions = (TextView)findViewById(R.id.description);
		newTag = (ImageView)findViewById(R.id.new_tag);
		
		downloadBT = (ImageButton)findViewById(R.id.button);
		downloadBT.setOnClickListener(this);
		big_title = (TextView)findViewById(R.id.big_title);
		title.setTypeface(DEFINE.nanum_bold_face);
		title.setSelected(true);
		descriptions.setTypeface(DEFINE.nanum_face);
		big_title.setTypeface(DEFINE.nanum_bold_face);
		
		// With no "issue" extra, the views keep their layout defaults and no fetch is queued.
		myIssue = getIntent().getParcelableExtra("issue");
		if(myIssue != null) {
			// A preview is decoded straight from the cover directory only when isEqualCoverPath
			// accepts the stored local name for the server URL. Otherwise a GET_CONTEXT message
			// queues a download for that slot.
			if (FileManager.isEqualCoverPath(myIssue.getPreviewUrl1(), myIssue.getMyPreviewPath1())) {
				context1.setVisibility(View.VISIBLE);
				context1.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath1()));
			} else {
					myHandler.sendEmptyMessage(GET_CONTEXT1_IMAGE);
			}
			if (FileManager.isEqualCoverPath(myIssue.getPreviewUrl2(), myIssue.getMyPreviewPath2())) {
				context2.setVisibility(View.VISIBLE);
				context2.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath2()));
			} else {
					myHandler.sendEmptyMessage(GET_CONTEXT2_IMAGE);
			}
			if (FileManager.isEqualCoverPath(myIssue.getPreviewUrl3(), myIssue.getMyPreviewPath3())) {
				context3.setVisibility(View.VISIBLE);
				context3.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath3()));
			} else {
				myHandler.sendEmptyMessage(GET_CONTEXT3_IMAGE);
			}
			
			// The large cover is never downloaded here; when the stored file does not match its
			// URL, the cover view keeps its layout image.
			if (FileManager.isEqualCoverPath(myIssue.getLargeCoverUrl(), myIssue.getMyLargeCoverPath()) ) {
				cover.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyLargeCoverPath()));
			}
			
			
			title.setText(myIssue.getIssueName());
			big_title.setText(myIssue.getIssueName());
			
			descriptions.setText(myIssue.getIssueDesc());

			// A charged issue that is not bought, with the media not bought either, shows the buy
			// image. In every other case the button shows "show me" on blue when a valid content
			// path exists, else "download" on black.
			if ("Y".equals(myIssue.getChargedItem()) && !billingHandler.isIssuePurchased(IssueDetailActivity.this, myIssue.getIssueId())) {
				if (!billingHandler.isMediaPurchased(context, DEFINE.DEF_MEDIA_ID)) {
					// charged, but not purchased yet
					downloadBT.setImageResource(R.drawable.selector_main_btn_buy);
					downloadBT.setBackgroundResource(R.drawable.button_normal_black_round);
				} else {
					// download available -> cover change
					if (FileManager.isValidIssuePath(myIssue.getMyContentPath())) {
						downloadBT.setBackgroundResource(R.drawable.button_normal_blue_round);
						downloadBT.setImageResource(R.drawable.button_contents_txt_showme);
					} else {
						downloadBT.setBackgroundResource(R.drawable.button_normal_black_round);
						downloadBT.setImageResource(R.drawable.button_contents_txt_download);
					}
				}
			} else {
				if (FileManager.isValidIssuePath(myIssue.getMyContentPath())) {
					downloadBT.setBackgroundResource(R.drawable.button_normal_blue_round);
					downloadBT.setImageResource(R.drawable.button_contents_txt_showme);
				} else {
					downloadBT.setBackgroundResource(R.drawable.button_normal_black_round);
					downloadBT.setImageResource(R.drawable.button_contents_txt_download);
				}
			}
			
			// Only the issue whose id matches the first entry of the DB list gets a "new" tag,
			// combined with "event" when its badge contains "Y". For example, the first issue with
			// badge "Y" gets the new-event tag, another issue with badge "Y" gets the event tag,
			// and any other issue hides the tag. The DB list must hold at least one entry.
			ArrayList<Issue> issueList = IssueHandler.me().getDbList();
			if (issueList.get(0).getIssueId().equals(myIssue.getIssueId()) && myIssue.getEventBadge().contains("Y")) {
				newTag.setBackgroundResource(R.drawable.main_newbooks_tag_new_event);
			} else if (issueList.get(0).getIssueId().equals(myIssue.getIssueId())) {
				newTag.setBackgroundResource(R.drawable.main_newbooks_tag_new);
			} else if (myIssue.getEventBadge().contains("Y")) {
				newTag.setBackgroundResource(R.drawable.main_newbooks_tag_event);
			} else {
				newTag.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == finishBT.getId()) {
			finish();
		} else if(v.getId() == downloadBT.getId()) {
			// An unbought charged issue starts the billing flow. Success only restyles the button,
			// so the user presses again to download or read; failure leaves everything unchanged.
			if ("Y".equals(myIssue.getChargedItem()) && !billingHandler.isPurchased(context, myIssue.getIssueId())) {
				billingHandler.requestMagazinePurchase(this, myIssue.getIssueId(), new N2GBillingHandler.OnPurchaseListener() {
					@Override
					public void onSucceed() {
						// download available -> cover change
						if (FileManager.isValidIssuePath(myIssue.getMyContentPath())) {
							downloadBT.setBackgroundResource(R.drawable.button_normal_blue_round);
							downloadBT.setImageResource(R.drawable.button_contents_txt_showme);
						} else {
							downloadBT.setBackgroundResource(R.drawable.button_normal_black_round);
							downloadBT.setImageResource(R.drawable.button_contents_txt_download);
						}
					}
					@Override
					public void onFailed() {
						
					}
				});
			} else {
				// Content already on disk goes through the patch check before the viewer.
				// Otherwise the download path checks network and storage first.
				if(FileManager.isValidIssuePath(myIssue.getMyContentPath())) {
					checkPatch(myIssue);
				} else {
					gotoDownload();
				}
			}
		}
	}
	
	private void getIssueContexts(int state) {
		String serverFileName;
		String localFileName;
		String receiveUrl;
		if(state == GET_CONTEXT1_IMAGE) {
			if(myIssue.getPreviewUrl1() != null) {
				serverFileName = myIssue.getPreviewUrl1().substring(myIssue.getPreviewUrl1().lastIndexOf("/")+1);
			}
			else {
				serverFileName = "";
			}
			if(myIssue.getMyPreviewPath1() != null) {
				localFileName = myIssue.getMyPreviewPath1().substring(myIssue.getMyPreviewPath1().lastIndexOf("/")+1);
			}
			else {
				localFileName = "";
			}
			receiveUrl = myIssue.getPreviewUrl1();
		}
		else  if(state == GET_CONTEXT2_IMAGE){
			if(myIssue.getPreviewUrl2() != null) {
				serverFileName = myIssue.getPreviewUrl2().substring(myIssue.getPreviewUrl2().lastIndexOf("/")+1);
			}
			else {
				serverFileName = "";
			}
			if(myIssue.getMyPreviewPath2() != null) {
				localFileName = myIssue.getMyPreviewPath2().substring(myIssue.getMyPreviewPath2().lastIndexOf("/")+1);
			}
			else {
				localFileName = "";
			}
			receiveUrl = myIssue.getPreviewUrl2();
		}
		else {
			if(myIssue.getPreviewUrl3() != null) {
				serverFileName = myIssue.getPreviewUrl3().substring(myIssue.getPreviewUrl3().lastIndexOf("/")+1);
			}
			else {
				serverFileName = "";
			}
			if(myIssue.getMyPreviewPath3() != null) {
				localFileName = myIssue.getMyPreviewPath3().substring(myIssue.getMyPreviewPath3().lastIndexOf("/")+1);
			}
			else {
				localFileName = "";
			}
			receiveUrl = myIssue.getPreviewUrl3();
		}
		
		try {
			
			// Names are compared ignoring case, so "P1.JPG" and "p1.jpg" count as the same file.
			// When that file exists and the names match, nothing is fetched and no UPDATE_CONTEXT
			// is sent.
			if(FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+serverFileName) && serverFileName.compareToIgnoreCase(localFileName) == 0) {
				
				// already exist
			}
			else {
				// When the preview has been renamed, the stale local file is deleted first so the
				// cover directory does not keep both.
				if(serverFileName.compareToIgnoreCase(localFileName) != 0) {
					// delete old file first.
					FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY,localFileName);
				}
				
				RequestSender rs = new RequestSender();
				InputStream is = rs.sendRequestForDataReceive(receiveUrl).getEntity().getContent();
				// The issue's local path is updated only when the save succeeds, but
				// UPDATE_CONTEXT is sent either way, and updateContextImages then shows whatever
				// paths are valid. Any exception, including a failed request, skips the update
				// message and is only logged.
				if(FileManager.me().saveCoverFile(is, DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, serverFileName)){
					if(state == GET_CONTEXT1_IMAGE) {
						myIssue.setMyPreviewPath1(serverFileName);
					}
					else if(state == GET_CONTEXT2_IMAGE){
						myIssue.setMyPreviewPath2(serverFileName);
					}
					else {
						myIssue.setMyPreviewPath3(serverFileName);
					}
				}
				
				myHandler.sendEmptyMessage(UPDATE_CONTEXT);
			}
		}
		catch(Exception e) {
			if(DEFINE.DEBUG)	Log.d(DEFINE.DEF_TAG, "getIssueContexts:getIssueContexts");
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the main thread via the handler. All three slots are re-checked, not just the one
	 * fetched, because several worker threads may finish in any order. Each completion also writes
	 * the issue to the database and re-syncs the in-memory list.
	 */
	private void updateContextImages() {
		if(FileManager.isValidCoverPath(myIssue.getMyPreviewPath1())) {
			context1.setVisibility(View.VISIBLE);
			context1.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath1()));
		}
		if(FileManager.isValidCoverPath(myIssue.getMyPreviewPath2())) {
			context2.setVisibility(View.VISIBLE);
			context2.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath2()));
		}
		if(FileManager.isValidCoverPath(myIssue.getMyPreviewPath3())) {
			context3.setVisibility(View.VISIBLE);
			context3.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath3()));
		}
		
		IssueHandler.me().updateOneIssue(getApplicationContext(), myIssue);
		IssueHandler.me().synchronizeDBList(getApplicationContext());
		bUpdated = true;
	}
	
	private void showFileSystemError() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(context.getString(R.string.normal_information));
		dlg.setMessage(context.getString(R.string.check_filesystem_size));
		dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
												dlg.dismiss();
							}
		});
		dlg.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		DEFINE.writeViewerResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shared by showProgressDialog and closeProgressDialog. The dialog is not cancelable, so the
	 * user waits until a PatchDownload callback closes it.
	 */
	private ProgressDialog pDialog = null;
	private void showProgressDialog() {
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.dialog_popup_waiting));
		pDialog.setCancelable(false);
		pDialog.show();
	}
	
	private void closeProgressDialog() {
		// Guards against a dialog that was never shown or is already dismissed.
		if(pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
	
	/**
	 * All three callbacks are registered before startUpdate so that any outcome closes the
	 * progress dialog. The finished and no-update outcomes post GO_TO_VIEWER rather than calling
	 * gotoViewer, so the viewer starts from handleMessage.
	 */
	private void checkPatch(Issue issue) {
		showProgressDialog();
		PatchDownload pd = new PatchDownload(this, issue);
		
		PatchDownload.OnFinishUpdateCb callback = new PatchDownload.OnFinishUpdateCb() {
			@Override
			public void onFinishUpdate(boolean bSuccess, String versionName, String major, String minor) {
				closeProgressDialog();
				if(DEFINE.DEBUG)	Log.d(DEFINE.DEF_TAG, "onFinishUpdate " + major + " . " + minor);
				myHandler.sendEmptyMessage(GO_TO_VIEWER);
			}
		};
		
		PatchDownload.OnNeedToDownloadPatchCb downloadcallback = new PatchDownload.OnNeedToDownloadPatchCb() {
			@Override
			public void onNeedToDownloadPatch(Issue issue, String downloadUrl) {
				closeProgressDialog();
				if(DEFINE.DEBUG)	Log.d(DEFINE.DEF_TAG, "onNeedToDownloadPatch");
				
				// Flags the issue as stopped and persists it before handing it to StorageActivity,
				// then closes this screen.
				issue.setDownloadStopped("Y");
				IssueHandler.me().updateOneIssue(context, issue);
				
				Intent intent = new Intent(context, StorageActivity.class);
				intent.putExtra("download_issue", issue);
				startActivity(intent);
				
				finish();
			}
		};
		
		PatchDownload.OnDoNotUpdateCb donotUpdatecallback = new PatchDownload.OnDoNotUpdateCb() {
			@Override
			public void onDoNotNeedUpdate(Issue issue) {
				closeProgressDialog();
				if(DEFINE.DEBUG)	Log.d(DEFINE.DEF_TAG, "onDoNotNeedUpdate");
				
				myHandler.sendEmptyMessage(GO_TO_VIEWER);
			}
		};
		
		pd.setOnFinishUpdateCb(callback);
		pd.setOnNeedToDownloadPatchCb(downloadcallback);
		pd.setOnDoNotNeedUpdateCb(donotUpdatecallback);
		pd.startUpdate();
	}
	
	private void gotoViewer() {
		// The viewer version here is the fixed string "1.0", split at the dot into major "1" and
		// minor "0".
		String viewer_major_version = "1.0".substring(0 , "1.0".indexOf("."));
		String viewer_minor_version = "1.0".substring("1.0".indexOf(".")+1, "1.0".length());
		// A higher major passes; an equal major needs the minor too. A requirement of 1.0 or 0.5
		// passes, but 1.2 fails since 0 < 2. A non-numeric requirement throws NumberFormatException.
		if((Integer.valueOf(viewer_major_version).intValue() > Integer.valueOf(myIssue.getRequiredViewerMajorVersion()).intValue()) ||
					(Integer.valueOf(viewer_major_version).intValue() >= Integer.valueOf(myIssue.getRequiredViewerMajorVersion()).intValue()) && 
					(Integer.valueOf(viewer_minor_version).intValue() >= Integer.valueOf(myIssue.getRequiredViewerMinorVersion()).intValue())) {
			DEFINE.startViewerForResult(this, myIssue);
		}
		else {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(getString(R.string.normal_information));
			dlg.setMessage(getString(R.string.not_support_viewer));
			// Both buttons leave this screen. The cancel button still opens the viewer, while the
			// OK button opens the market URI and then ends the whole process with System.exit(0).
			dlg.setButton(getString(R.string.normal_cancel),
						new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
											DEFINE.startViewerForResult(IssueDetailActivity.this, myIssue);
									}
			});
			dlg.setButton2(getString(R.string.normal_ok),
						new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
											Uri uri = Uri.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
											Intent it = new Intent(Intent.ACTION_VIEW,uri);
											startActivity(it);
											
											System.exit(0);
									}
			});
			dlg.show();
		}
	}
	
	private void gotoDownload() {
		// Checks run in order: any network at all, then Wi-Fi, then free storage. Without a
		// network, only an informational dialog appears.
		if(NetworkStatusChecker.me().isEnabledNetwork(context)) {
			if(NetworkStatusChecker.me().isConnectedWifi(context)) {
				if(FileManager.me().isAvailableFileSystem()) {
					// Same hand-off as in checkPatch: mark the issue stopped, persist it, pass it
					// to StorageActivity and finish.
					myIssue.setDownloadStopped("Y");
					IssueHandler.me().updateOneIssue(context, myIssue);
					
					Intent intent = new Intent(context, StorageActivity.class);
					intent.putExtra("download_issue", myIssue);
					startActivity(intent);
					finish();
				}
				else {
					// Posted rather than called directly; handleMessage then shows the storage
					// error dialog.
					myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
				}
			}
			else {
				// On a non-Wi-Fi link, get3gNetworkNoti decides whether the user must confirm
				// first. After confirming, StorageActivity is started without finishing this
				// activity, unlike the other two paths.
				if(DEFINE.get3gNetworkNoti()) {
					final AlertDialog dlg = new AlertDialog.Builder(this).create();
					dlg.setTitle(context.getString(R.string.normal_information));
					dlg.setMessage(context.getString(R.string.not_wifi_network_connected));
					dlg.setButton(getString(R.string.normal_cancel),
								new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
													dlg.dismiss();
											}
					});
					dlg.setButton2(getString(R.string.normal_ok),
								new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												if(FileManager.me().isAvailableFileSystem()) {
													myIssue.setDownloadStopped("Y");
													IssueHandler.me().updateOneIssue(context, myIssue);
													
													Intent intent = new Intent(context, StorageActivity.class);
													intent.putExtra("download_issue", myIssue);
													startActivity(intent);
												}
												else {
													myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
												}
											}
					});
					dlg.show();
				}
				else {
					if(FileManager.me().isAvailableFileSystem()) {
						myIssue.setDownloadStopped("Y");
						IssueHandler.me().updateOneIssue(context, myIssue);
						
						Intent intent = new Intent(context, StorageActivity.class);
						intent.putExtra("download_issue", myIssue);
						startActivity(intent);
						finish();
					}
					else {
						myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
					}
				}
			}
		}
		else {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(context.getString(R.string.normal_information));
			dlg.setMessage(context.getString(R.string.cannot_download_progress));
			dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton){dlg.dismiss();}});
			dlg.show();
		}
	}
}
