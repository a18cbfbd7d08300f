/*
 * Shows a list of magazine issues next to a detail panel for the selected one, and routes the
 * panel's action button to purchase, download, patch check or the viewer. onCreate loads the issue
 * list from IssueHandler, builds the adapter with this activity's Handler, and calls initView,
 * which binds the views and selects the first issue when none is selected. Worker-thread results
 * come back to the UI thread through handleMessage codes or runOnUiThread. currentSelectedIssue is
 * the shared state: showSelectedIssue sets it, and the download button, the cover click and
 * gotoViewer all act on it.
 */
package com.dravatix.library.windowmanager;

import static com.dravatix.library.DEFINE.DEBUG;
import static com.dravatix.library.DEFINE.DEF_HAS_SUBSCRIPTION;
import static com.dravatix.library.DEFINE.DEF_MAGAZINE_COVER_DIRECTORY;
import static com.dravatix.library.DEFINE.DEF_MAGAZINE_MARKET_URI;
import static com.dravatix.library.DEFINE.DEF_MEDIA_ID;
import static com.dravatix.library.DEFINE.DEF_TAG;
import static com.dravatix.library.DEFINE.nanum_bold_face;
import static com.dravatix.library.DEFINE.nanum_face;
import static com.dravatix.library.DEFINE.startViewerForResult;
import static com.dravatix.library.DEFINE.writeViewerResult;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrorel.arena.R;
import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.library.networkmanager.PatchDownload;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.windowmanager.adapter.StoreWalletAdapter;

import java.io.InputStream;
import java.util.ArrayList;

public class StoreWalletActivity extends Activity implements Handler.Callback, View.OnClickListener {
	/**
	 * Back-key exit flag. It is true for 1.5 seconds after a first back press and is cleared by
	 * the delayed NEED_TO_FINISH message.
	 */
	private Boolean bExit = false;
	/**
	 * Bound to this activity as its callback and created in onCreate on the UI thread, so
	 * handleMessage runs there.
	 */
	private Handler myHandler;

	private ListView listView = null;
	private ImageButton storageBT;
	private Button btnSubscription;
	private ImageButton thumbnailBT;
	private ImageButton informationBT;
	private ImageButton downloadBT;
	/**
	 * Created once in onCreate and reattached in each initView, so it survives the layout rebuild
	 * in onConfigurationChanged.
	 */
	private StoreWalletAdapter wallet_adapter = null;
	/**
	 * Reloaded from IssueHandler in onCreate and onResume. It is used to find an issue's position,
	 * and position 0 gets the "new" tag.
	 */
	private ArrayList<Issue> issueList = null;
	private View footer;
	private ImageButton footerBT;

	/**
	 * The issue shown in the detail panel. It stays null until initView finds a non-empty list or
	 * a row is clicked. The download button and cover click handlers expect it to be set.
	 */
	private Issue currentSelectedIssue = null;
	private Context context;

	private ImageView cover;
	private TextView title;
	private TextView description;
	private ImageView new_tag;

	private ScrollView svScrollView;

	private ProgressDialog pDialog = null;

	private N2GBillingHandler billingHandler;

	/**
	 * Handed to the adapter. The clicked view's tag carries its Issue, and lastIndexOf gives its
	 * position. An issue missing from issueList yields -1, which shows no "new" tag.
	 */
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			Issue issue = (Issue) v.getTag();
			showSelectedIssue(issue, issueList.lastIndexOf(issue));
		}
	};

	/**
	 * Message codes dispatched in handleMessage. ERROR_SMALL_FILESYSTEM is posted by gotoDownload
	 * when FileManager reports no available file system.
	 */
	public static final int NEED_TO_FINISH = 0;
	public static final int GO_TO_VIEWER = 1;
	public static final int GET_ISSUE_SMALL_COVERS = 2;
	public static final int UPDATE_VIEW = 3;
	public static final int ERROR_SMALL_FILESYSTEM = 100;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallet_activity);

		// Created before the adapter, because the adapter's constructor receives it.
		myHandler = new Handler(this);

		billingHandler = N2GBillingHandler.getInstance();
		issueList = IssueHandler.me().getDbList();
		wallet_adapter = new StoreWalletAdapter(this, mBtnClickListener, myHandler);
		// The application context, used here for strings, billing checks, IssueHandler updates and
		// starting StorageActivity.
		context = getApplicationContext();
		initView();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reinflates the layout and rebinds the views in place. Fields such as
		// currentSelectedIssue and wallet_adapter persist, so initView reselects the same issue.
		setContentView(R.layout.wallet_activity);
		initView();
	}

	/**
	 * Runs on a worker thread started by handleMessage. For each cover, the server file name is
	 * the URL text after the last "/", so ".../covers/a12.jpg" gives "a12.jpg", and the local name
	 * is taken the same way from the stored path. A download happens when no file with the server
	 * name exists in the cover directory, or when the two names differ ignoring case. In that case
	 * a differing old local file is deleted first.
	 */
	private void getIssueSmallCovers(final Issue issue) {
		if (issue == null)
			return;
		try {
			String serverFileName = "";
			if (issue.getLargeCoverUrl() != null) {
				serverFileName = issue.getLargeCoverUrl().substring(issue.getLargeCoverUrl().lastIndexOf("/") + 1);
			}
			String localFileName = "";
			if (issue.getMyLargeCoverPath() != null) {
				localFileName = issue.getMyLargeCoverPath().substring(issue.getMyLargeCoverPath().lastIndexOf("/") + 1);
			}

			// Large cover: a missing file, or a server name different from the local name,
			// triggers the refetch.
			if ((FileManager.me().isExist(DEF_MAGAZINE_COVER_DIRECTORY + serverFileName) == false) || (serverFileName.compareToIgnoreCase(localFileName) != 0)) {
				if (serverFileName.compareToIgnoreCase(localFileName) != 0) {
					FileManager.me().deleteFile(DEF_MAGAZINE_COVER_DIRECTORY, localFileName);
				}
				final RequestSender rs = new RequestSender();

				final InputStream is = rs.sendRequestForDataReceive(issue.getLargeCoverUrl()).getEntity().getContent();

				// After a successful save, the stored path becomes the bare file name.
				// showSelectedIssue later prepends the cover directory to it.
				if (FileManager.me().saveCoverFile(is, DEF_MAGAZINE_COVER_DIRECTORY, serverFileName)) {
					issue.setMyLargeCoverPath(serverFileName);
					if (DEBUG)
						Log.d(DEF_TAG, "getLargeCover=>" + issue.getIssueId());
				}
			}
			// Small cover. The names are computed here, and again inside the branch with the same
			// result.
			serverFileName = issue.getSmallCoverUrl() != null ? issue.getSmallCoverUrl().substring(issue.getSmallCoverUrl().lastIndexOf("/") + 1) : "";
			localFileName = issue.getMySmallCoverPath() != null ? issue.getMySmallCoverPath().substring(issue.getMySmallCoverPath().lastIndexOf("/") + 1) : "";
			if ((FileManager.me().isExist(DEF_MAGAZINE_COVER_DIRECTORY + serverFileName) == false) || (serverFileName.compareToIgnoreCase(localFileName) != 0)) {
				if (issue.getSmallCoverUrl() != null) {
					serverFileName = issue.getSmallCoverUrl().substring(issue.getSmallCoverUrl().lastIndexOf("/") + 1);
				} else
					serverFileName = "";

				if (issue.getMySmallCoverPath() != null) {
					localFileName = issue.getMySmallCoverPath().substring(issue.getMySmallCoverPath().lastIndexOf("/") + 1);
				} else
					localFileName = "";

				if (serverFileName.compareToIgnoreCase(localFileName) != 0) {
					FileManager.me().deleteFile(DEF_MAGAZINE_COVER_DIRECTORY, localFileName);
				}
				final RequestSender rs = new RequestSender();
				final InputStream is = rs.sendRequestForDataReceive(issue.getSmallCoverUrl()).getEntity().getContent();

				if (FileManager.me().saveCoverFile(is, DEF_MAGAZINE_COVER_DIRECTORY, serverFileName)) {
					issue.setMySmallCoverPath(serverFileName);
					if (DEBUG)
						Log.d(DEF_TAG, "getSmallCover=>" + issue.getIssueId());
				}
			}

			// Persists whichever cover paths changed. An exception in either download skips this
			// step and every later one.
			IssueHandler.me().updateOneIssue(getApplicationContext(), issue);
		} catch (final Exception e) {
			if (DEBUG)
				Log.d(DEF_TAG, "StoreWalletActivity:getIssueSmallCovers");
		} finally {
			// The finally block posts UPDATE_VIEW even on failure, so the adapter redraws on the
			// UI thread rather than on this worker thread.
			myHandler.sendEmptyMessage(UPDATE_VIEW);
		}
	}

	@Override
	public boolean handleMessage(final Message msg) {
		// Messages from sendEmptyMessage carry a null obj. Only the GET_ISSUE_SMALL_COVERS case
		// uses this value.
		final Issue handlerIssue = (Issue) msg.obj;
		switch (msg.what) {
		case NEED_TO_FINISH:
			bExit = false;
			break;
		case GO_TO_VIEWER:
			gotoViewer();
			break;
		case GET_ISSUE_SMALL_COVERS:
			// The cover download does network I/O, so each such message starts its own thread off
			// the UI thread.
			new Thread() {
				@Override
				public void run() {
					getIssueSmallCovers(handlerIssue);
				}
			}.start();
			break;
		case UPDATE_VIEW:
			wallet_adapter.notifyDataSetChanged();
			break;
		case ERROR_SMALL_FILESYSTEM:
			showFileSystemError();
			break;
		}
		// Returning true marks every message as handled, including codes not listed in the switch.
		return true;
	}

	/**
	 * Items 0 and 1 request a monthly or annual purchase for the whole media id, and item 2 opens
	 * the market URI. Item 3, cancel, matches no case and only closes the list.
	 */
	private void showSubscriptionAlert() {
		new AlertDialog.Builder(this).setTitle(R.string.subscription_title).setItems(new CharSequence[] { getString(R.string.monthly_subscription), getString(R.string.annual_subscription), getString(R.string.play_store), getString(android.R.string.cancel) }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case 0:
					billingHandler.requestMagazinePurchase(StoreWalletActivity.this, DEF_MEDIA_ID, N2GBillingHandler.Subscription.MONTHLY, new N2GBillingHandler.OnPurchaseListener() {
						@Override
						public void onSucceed() {
							// On success the list redraws, so the rows reflect the new purchase
							// state.
							if (wallet_adapter != null)
								wallet_adapter.notifyDataSetChanged();
						}

						@Override
						public void onFailed() {
						}
					});
					break;

				case 1:
					billingHandler.requestMagazinePurchase(StoreWalletActivity.this, DEF_MEDIA_ID, N2GBillingHandler.Subscription.ANNUAL, new N2GBillingHandler.OnPurchaseListener() {
						@Override
						public void onSucceed() {
							if (wallet_adapter != null)
								wallet_adapter.notifyDataSetChanged();
						}

						@Override
						public void onFailed() {
						}
					});
					break;

				case 2:
					final Uri uri = Uri.parse(DEF_MAGAZINE_MARKET_URI);
					final Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					break;
				}
			}

		}).show();
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == storageBT.getId()) {
			final Intent intent = new Intent(this, StorageActivity.class);
			startActivity(intent);
		} else if (v.getId() == btnSubscription.getId()) {
			showSubscriptionAlert();
		} else if (v.getId() == thumbnailBT.getId()) {
			final Intent intent = new Intent(this, StoreActivity.class);
			startActivity(intent);
			// Finishing here makes the store screen replace this one instead of stacking above it.
			finish();
		} else if (v.getId() == informationBT.getId()) {
			final Intent intent = new Intent(this, InformationActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.up, 0);
		} else if (v.getId() == downloadBT.getId()) {
			// The buy path is taken when the issue is charged "Y" and neither the issue nor the
			// media subscription has been purchased. Otherwise, valid downloaded content leads to
			// a patch check, and no content leads to a download.
			if (("Y".equals(currentSelectedIssue.getChargedItem())) && (!billingHandler.isIssuePurchased(this, currentSelectedIssue.getIssueId())) && (!billingHandler.isMediaPurchased(context, DEF_MEDIA_ID))) {
				billingHandler.requestMagazinePurchase(this, currentSelectedIssue.getIssueId(), new N2GBillingHandler.OnPurchaseListener() {
					@Override
					public void onSucceed() {
						// After a purchase, the same three-way test as in showSelectedIssue picks
						// the button images again: buy, show-me on blue, or download.
						if (("Y".equals(currentSelectedIssue.getChargedItem())) && (!billingHandler.isIssuePurchased(StoreWalletActivity.this, currentSelectedIssue.getIssueId())) && (!billingHandler.isMediaPurchased(context, DEF_MEDIA_ID))) {
							downloadBT.setImageResource(R.drawable.selector_main_btn_buy);
							downloadBT.setBackgroundResource(R.drawable.button_normal_black_round);
						} else if (FileManager.isValidIssuePath(currentSelectedIssue.getMyContentPath())) {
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
			} else if (FileManager.isValidIssuePath(currentSelectedIssue.getMyContentPath())) {
				checkPatch(currentSelectedIssue);
			} else {
				gotoDownload();
			}
		} else if (v.getId() == cover.getId()) {
			final Intent intent = new Intent(getApplicationContext(), IssueDetailActivity.class);
			intent.putExtra("issue", currentSelectedIssue);
			startActivity(intent);
		} else if (v.getId() == footerBT.getId()) {
			// setPageCount runs on a new thread and its result is handled on the UI thread. False
			// means no more pages can be loaded, and the user is told there are no more issues. On
			// true, the DB list is synchronized and the adapter reloads its list before redrawing.
			new Thread() {
				public void run() {
			// The next page number is the current count plus one, so a count of 3 requests page 4.
			final boolean more = IssueHandler.me().setPageCount(getApplicationContext(), IssueHandler.me().getPageCount() + 1);
			runOnUiThread(new Runnable() {
				public void run() {
			if (more) {
				IssueHandler.me().synchronizeDBList(getApplicationContext());
				wallet_adapter.updateList();
				wallet_adapter.notifyDataSetChanged();
			} else {
				final AlertDialog dlg = new AlertDialog.Builder(StoreWalletActivity.this).create();
				dlg.setTitle(context.getString(R.string.normal_information));
				dlg.setMessage(context.getString(R.string.no_more_issues));
				dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						dlg.dismiss();
					}
				});
				dlg.show();
			}
				}
			});
				}
			}.start();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only the ACTION_DOWN of the back key is handled here; every other key goes to the
		// superclass.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (!bExit) {
				Toast.makeText(this, getString(R.string.back_key_confirm), 1000).show();
				// After 1.5 seconds NEED_TO_FINISH clears bExit, so a second back press finishes the
				// activity only within that window.
				myHandler.sendEmptyMessageDelayed(NEED_TO_FINISH, 1500);
				bExit = true;
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		// Reloads the list on each return to this screen, so the index lookups in the click
		// listener use current data.
		issueList = IssueHandler.me().getDbList();
		super.onResume();
	}

	/**
	 * Called after setContentView from both onCreate and onConfigurationChanged, so every view
	 * reference is rebound to the new layout. The subscription button is made visible and wired
	 * only when DEF_HAS_SUBSCRIPTION is set; otherwise it keeps the layout's visibility and has no
	 * listener.
	 */
	void initView() {
		storageBT = (ImageButton) findViewById(R.id.go_storage);
		storageBT.setOnClickListener(this);
		btnSubscription = (Button) findViewById(R.id.btn_subscription);
		if (DEF_HAS_SUBSCRIPTION) {
			btnSubscription.setVisibility(View.VISIBLE);
			btnSubscription.setOnClickListener(this);
		}
		thumbnailBT = (ImageButton) findViewById(R.id.thumbnail);
		thumbnailBT.setOnClickListener(this);
		informationBT = (ImageButton) findViewById(R.id.information);
		informationBT.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list_wallet);

		footer = getLayoutInflater().inflate(R.layout.footer, null, false);
		// The footer is added before setAdapter, which older ListView versions require for footer
		// views.
		listView.addFooterView(footer);
		footerBT = (ImageButton) footer.findViewById(R.id.more_issues);
		footerBT.setOnClickListener(this);

		listView.setAdapter(wallet_adapter);

		downloadBT = (ImageButton) findViewById(R.id.button);
		downloadBT.setOnClickListener(this);

		cover = (ImageView) findViewById(R.id.wallet_cover);
		title = (TextView) findViewById(R.id.title);
		description = (TextView) findViewById(R.id.description);
		new_tag = (ImageView) findViewById(R.id.new_tag);
		cover.setOnClickListener(this);
		title.setTypeface(nanum_bold_face);
		description.setTypeface(nanum_face);

		svScrollView = (ScrollView) findViewById(R.id.textscroll);

		// With an empty list nothing is selected, and the panel keeps its layout defaults.
		if (issueList.size() > 0) {
			if (currentSelectedIssue == null) {
				currentSelectedIssue = issueList.get(0);
			}
			showSelectedIssue(currentSelectedIssue, issueList.indexOf(currentSelectedIssue));
		}
	}

	/**
	 * count is the issue's list position. Position 0 gets the "new" tag, using the event variant
	 * when the badge contains "Y". Any other position shows the event tag only when badged, so
	 * position 2 with "Y" shows the event tag and position 2 without it hides the tag.
	 * getEventBadge must be non-null.
	 */
	private void showSelectedIssue(final Issue issue, final int count) {
		// A null issue leaves both the panel and the selection unchanged.
		if (issue != null) {
			if (FileManager.isValidCoverPath(issue.getMyLargeCoverPath())) {
				cover.setBackgroundDrawable(BitmapDrawable.createFromPath(DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath()));
			} else {
				cover.setBackgroundResource(R.drawable.main_contents_cover_default);
			}
			title.setText(issue.getIssueName());
			description.setText(issue.getIssueDesc());
			// Hidden first, so a tag from the previously shown issue does not remain.
			new_tag.setVisibility(View.GONE);

			if (count == 0) {
				new_tag.setVisibility(View.VISIBLE);
				if (issue.getEventBadge().contains("Y")) {
					new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_new_event);
				} else {
					new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_new);
				}
			} else if (issue.getEventBadge().contains("Y")) {
				new_tag.setVisibility(View.VISIBLE);
				new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_event);
			}

			// Button state: buy when charged and unpurchased, show-me when the content path is
			// valid, and download otherwise.
			if (("Y".equals(issue.getChargedItem())) && (!billingHandler.isIssuePurchased(this, issue.getIssueId())) && (!billingHandler.isMediaPurchased(context, DEF_MEDIA_ID))) {
				downloadBT.setImageResource(R.drawable.selector_main_btn_buy);
				downloadBT.setBackgroundResource(R.drawable.button_normal_black_round);
			} else if (FileManager.isValidIssuePath(issue.getMyContentPath())) {
				downloadBT.setBackgroundResource(R.drawable.button_normal_blue_round);
				downloadBT.setImageResource(R.drawable.button_contents_txt_showme);
			} else {
				downloadBT.setBackgroundResource(R.drawable.button_normal_black_round);
				downloadBT.setImageResource(R.drawable.button_contents_txt_download);
			}

			// Scrolls the description back to the top for the newly shown issue.
			svScrollView.smoothScrollTo(0, 0);
			currentSelectedIssue = issue;
		}
	}

	private void showFileSystemError() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(context.getString(R.string.normal_information));
		dlg.setMessage(context.getString(R.string.check_filesystem_size));
		dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * The dialog is non-cancelable while the patch check runs. Each call creates a new dialog in
	 * pDialog, and closeProgressDialog dismisses only that latest one, if it is showing.
	 */
	private void showProgressDialog() {
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.dialog_popup_waiting));
		pDialog.setCancelable(false);
		pDialog.show();
	}

	private void closeProgressDialog() {
		if ((pDialog != null) && (pDialog.isShowing())) {
			pDialog.dismiss();
		}
	}

	/**
	 * Registers three callbacks on PatchDownload and then starts it. When an update finishes or
	 * none is needed, the dialog closes and GO_TO_VIEWER is posted, so gotoViewer runs through
	 * handleMessage whether bSuccess is true or false. When a patch must be downloaded, the issue
	 * is handed to StorageActivity instead.
	 */
	private void checkPatch(final Issue issue) {
		showProgressDialog();

		final PatchDownload pd = new PatchDownload(this, issue);

		final PatchDownload.OnFinishUpdateCb callback = new PatchDownload.OnFinishUpdateCb() {
			@Override
			public void onFinishUpdate(final boolean bSuccess, final String versionName, final String major, final String minor) {
				closeProgressDialog();
				myHandler.sendEmptyMessage(GO_TO_VIEWER);
			}
		};

		final PatchDownload.OnNeedToDownloadPatchCb downloadcallback = new PatchDownload.OnNeedToDownloadPatchCb() {
			@Override
			public void onNeedToDownloadPatch(final Issue issue, final String downloadUrl) {
				closeProgressDialog();
				// Flags the issue as download-stopped "Y" and saves it before the handoff, the
				// same steps gotoDownload takes.
				issue.setDownloadStopped("Y");
				IssueHandler.me().updateOneIssue(context, issue);
				final Intent intent = new Intent(context, StorageActivity.class);
				intent.putExtra("download_issue", issue);
				startActivity(intent);
			}
		};

		final PatchDownload.OnDoNotUpdateCb donotUpdatecallback = new PatchDownload.OnDoNotUpdateCb() {
			@Override
			public void onDoNotNeedUpdate(final Issue issue) {
				closeProgressDialog();
				myHandler.sendEmptyMessage(GO_TO_VIEWER);
			}
		};

		pd.setOnFinishUpdateCb(callback);
		pd.setOnNeedToDownloadPatchCb(downloadcallback);
		pd.setOnDoNotNeedUpdateCb(donotUpdatecallback);
		pd.startUpdate();
	}

	private void gotoViewer() {
		final String viewerVersionString = "1.0";
		// With "1.0", major is "1" and minor is "0". They are compared against the issue's
		// required versions, which must parse as integers.
		final String viewer_major_version = viewerVersionString.substring(0, viewerVersionString.indexOf("."));
		final String viewer_minor_version = viewerVersionString.substring(viewerVersionString.indexOf(".") + 1, viewerVersionString.length());

		// Opens the viewer when this viewer's major is higher than the issue's required major, or
		// equal to it with at least the required minor. Otherwise a dialog offers to try anyway or
		// to open the store.
		if ((Integer.valueOf(viewer_major_version) > Integer.valueOf(currentSelectedIssue.getRequiredViewerMajorVersion())) || (Integer.valueOf(viewer_major_version) >= Integer.valueOf(currentSelectedIssue.getRequiredViewerMajorVersion())) && (Integer.valueOf(viewer_minor_version) >= Integer.valueOf(currentSelectedIssue.getRequiredViewerMinorVersion()))) {
			// The viewer's result comes back through onActivityResult, which passes it to
			// writeViewerResult.
			startViewerForResult(this, currentSelectedIssue);
		} else {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(getString(R.string.normal_information));
			dlg.setMessage(getString(R.string.not_support_viewer));
			// The cancel-labelled button still opens the viewer despite the version gap. The OK
			// button opens the market URI and ends the process with System.exit.
			dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					startViewerForResult(StoreWalletActivity.this, currentSelectedIssue);
				}
			});
			dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					final Uri uri = Uri.parse(DEF_MAGAZINE_MARKET_URI);
					final Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					System.exit(0);
				}
			});
			dlg.show();
		}
	}

	/**
	 * There are three outcomes. With no network, an error dialog is shown. On a non-Wi-Fi
	 * connection with the mobile-data notice setting on, the user is asked first. Otherwise the
	 * download proceeds directly. Proceeding needs FileManager to report an available file system;
	 * otherwise ERROR_SMALL_FILESYSTEM shows the size warning. The issue is captured at entry, so
	 * the confirm dialog acts on that issue.
	 */
	private void gotoDownload() {
		final Issue issue = currentSelectedIssue;
		if (NetworkStatusChecker.me().isEnabledNetwork(context)) {
			if ((NetworkStatusChecker.me().isConnectedWifi(context) == false) && (DEFINE.get3gNetworkNoti())) {
				final AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(context.getString(R.string.normal_information));
				dlg.setMessage(context.getString(R.string.not_wifi_network_connected));
				dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						dlg.dismiss();
					}
				});
				dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						if (FileManager.me().isAvailableFileSystem()) {
							// Flags the issue as stopped and saves it. StorageActivity then
							// receives it under "download_issue".
							issue.setDownloadStopped("Y");
							IssueHandler.me().updateOneIssue(context, issue);
							final Intent intent = new Intent(context, StorageActivity.class);
							intent.putExtra("download_issue", issue);
							startActivity(intent);
						} else {
							myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
						}
					}
				});
				dlg.show();
			} else {
				if (FileManager.me().isAvailableFileSystem()) {
					issue.setDownloadStopped("Y");
					IssueHandler.me().updateOneIssue(context, issue);
					final Intent intent = new Intent(context, StorageActivity.class);
					intent.putExtra("download_issue", issue);
					startActivity(intent);
				} else {
					myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
				}
			}
		} else {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(context.getString(R.string.normal_information));
			dlg.setMessage(context.getString(R.string.cannot_download_progress));
			dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					dlg.dismiss();
				}
			});
			dlg.show();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed to writeViewerResult after the superclass call.
		writeViewerResult(requestCode, resultCode, data);
	}
}
