/*
 * Shows issues from IssueHandler two per row, starting at index 1, each with a cover, title,
 * description, badge and a buy, view or download button. getView reloads the list on each call and
 * decodes covers from disk into bitmapList. For a cover not yet on disk, it sends one request per
 * slot through handler and marks the slot in bCheckServer. updateList reloads the list and moves
 * those per-index caches to each issue's new index, so decoded covers and sent requests are kept.
 * ViewHolder objects are kept in mapItems by issue id and repointed at the newest views on each
 * bind.
 */
package com.dravatix.library.windowmanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrorel.arena.R;
import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.windowmanager.StoreActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class StoreAdapter extends BaseAdapter {

	private Context context = null;	
	private ArrayList<Issue> issueList = null;
	/**
	 * Lower bound on rows, so the list shows at least six rows even with fewer issues; extra rows
	 * render blank slots.
	 */
	private final int DEFAULT_LINE = 6; // min 6줄은 항상 보여줌
	/**
	 * The cover cache and the request flags are indexed like issueList. They are sized when the
	 * list is loaded, resized by updateList and grown by getView.
	 */
	private Bitmap[] bitmapList = null;
	private boolean[] bCheckServer = null;
	/**
	 * Scratch arrays used only inside updateList; they are null between its calls.
	 */
	private Bitmap[] backup_bitmapList = null;
	private boolean[] backup_bCheckServer = null;
	private ArrayList<String> stoppedIssueID = new ArrayList<String>();
	/**
	 * One holder per issue id, reused across rebuilds; its view fields point at the last row built
	 * for that issue.
	 */
	private HashMap<String, ViewHolder> mapItems = null;
	private OnClickListener buttonClickListener = null;
	private OnClickListener imageClickListener = null;
	/**
	 * Receives the GET_ISSUE_SMALL_COVERS requests that getView sends.
	 */
	private Handler handler = null;
	
	private N2GBillingHandler billingHandler = null;
	
	public StoreAdapter(Context _context, OnClickListener _btnClickListener, OnClickListener _imgClickListener, Handler _handler) {
		
		context = _context;	
		 issueList = IssueHandler.me().getDbList();
		 buttonClickListener = _btnClickListener;
		 imageClickListener = _imgClickListener;
		 handler = _handler;
		 mapItems = new HashMap<String, ViewHolder>();
		 // Both arrays start at the size of the list, with every cover null and no request sent.
		 bitmapList = new Bitmap[issueList.size()];
		 bCheckServer = new boolean[issueList.size()];
		 for (int i = 0 ; i < bitmapList.length ; i++) {
			 bitmapList[i] = null;
			 bCheckServer[i] = false;
		 }
		 billingHandler = N2GBillingHandler.getInstance();
	}
	
	@Override
	public int getCount() {
		// 기본 6줄은 보여줌
		int itemCount = DEFAULT_LINE;
		if (issueList != null) {
			int listCount = issueList.size() - 1;  // 첫번 째 아이템을 구분자로 사용하기 때문에 1개를 뺀 수 만큼 줄이 동적으로 생성됨
			// For 14 issues: 13 remain after index 0, 13 / 2 = 6 reaches the minimum, and the odd
			// count gives 7 rows. For 12 issues, 11 / 2 = 5 is below it, so 6 rows; an empty list
			// also gives 6.
			if (listCount / 2 >= DEFAULT_LINE) {
				if (listCount % 2 != 0) {
					itemCount = (listCount / 2) + 1; // []로 하나를 만들기 때문에 한줄 추가
				} else {
					itemCount = listCount / 2; // 딱 맞아 떨어지는 경우
				}
			}			
		}

		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row position itself, not an issue.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		// item container 생성
		LayoutInflater myLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list is reloaded on every call; the bitmap arrays grow with it when it has grown
		// since construction or the last updateList.
		issueList = IssueHandler.me().getDbList();
		if (bitmapList.length < issueList.size()) {
			bitmapList = Arrays.copyOf(bitmapList, issueList.size());
			bCheckServer = Arrays.copyOf(bCheckServer, issueList.size());
		}
		
		// convertView is ignored, so a new row is inflated on each call.
		View v = myLayoutInflater.inflate(R.layout.store_item, null);

		for (int i = 0; i < 2; i++) {
			
			ViewGroup tempLayout = null;
			View content = null;
			Issue issue = null;			
			
			if (i == 0) {
				
				// The item template is added before the index check, so a slot with no issue still
				// shows an empty template.
				tempLayout = (FrameLayout) v.findViewById(R.id.left_item);
				content = myLayoutInflater.inflate(R.layout.store_item_tablet, null);	
				tempLayout.addView(content);
				// Row position p shows issues 2p+1 and 2p+2; for position 3 these are 7 and 8.
				if (issueList.size() > ((position*2)+1)) {
					issue = issueList.get((position*2)+1);
				} else {
					continue;
				}
			} else {
				
				tempLayout = (FrameLayout) v.findViewById(R.id.right_item);
				content = myLayoutInflater.inflate(R.layout.store_item_tablet, null);
				tempLayout.addView(content);
				if (issueList.size() > ((position*2)+2)) {
					issue = issueList.get((position*2)+2);
				} else {
					continue;
				}
			}
			
			
			ViewHolder item = mapItems.get(issue.getIssueId());
			if (item == null) {
				item = new ViewHolder();
				mapItems.put(issue.getIssueId(), item);
			}
			item.layout = tempLayout;
			item.ivCover = (ImageView) content.findViewById(R.id.cover);
			item.ivCover.setTag(issue);
			item.ivCover.setOnClickListener(imageClickListener);
			item.tvContent = (TextView) content.findViewById(R.id.description);
			item.tvContent.setTypeface(DEFINE.nanum_face);
			item.tvTitle = (TextView) content.findViewById(R.id.title);
			item.tvTitle.setTypeface(DEFINE.nanum_bold_face);
			item.ibDownload = (ImageButton) content.findViewById(R.id.button);
			item.ibDownload.setTag(issue);
			item.ivNewTag = (ImageView) content.findViewById(R.id.new_tag);
			
			// Only the exact value "Y" shows the event badge; anything else, including null, hides
			// it.
			if ("Y".equals(issue.getEventBadge())) {
				item.ivNewTag.setVisibility(View.VISIBLE);
				item.ivNewTag.setBackgroundResource(R.drawable.main_newbooks_tag_event);
			} else {
				item.ivNewTag.setVisibility(View.GONE);
			} 			
		
			item.pbProgress = (ProgressBar) content.findViewById(R.id.waiting_cover);
			item.tvContent.setText(issue.getIssueDesc());
			item.tvTitle.setText(issue.getIssueName());
			item.ibDownload.setOnClickListener(buttonClickListener);
			
			// The buy button appears only for a charged issue bought neither on its own nor
			// through the DEF_MEDIA_ID media purchase. Otherwise a valid content path shows the
			// view button, and anything else shows the download button.
			if ("Y".equals(issue.getChargedItem()) == true 
					&& billingHandler.isIssuePurchased(context, issue.getIssueId()) == false
					&& billingHandler.isMediaPurchased(context, DEFINE.DEF_MEDIA_ID) == false) {
				item.ibDownload.setImageResource(R.drawable.selector_main_btn_buy);
				item.ibDownload.setBackgroundResource(R.drawable.button_contents_gray_square);
			} else if(FileManager.isValidIssuePath(issue.getMyContentPath()) == true){
				item.ibDownload.setBackgroundResource(R.drawable.button_contents_blue_square);
				item.ibDownload.setImageResource(R.drawable.button_contents_txt_showme);
			} else{
				item.ibDownload.setBackgroundResource(R.drawable.button_contents_gray_square);
				item.ibDownload.setImageResource(R.drawable.button_contents_txt_download);
			}

			// When the stored small cover matches the cover URL, it is shown from bitmapList and
			// decoded from disk only on first use; slot (position * 2) + 1 + i equals the issue's
			// index in issueList.
			if (FileManager.isEqualCoverPath(issue.getSmallCoverUrl(), issue.getMySmallCoverPath()) == true) {
				item.pbProgress.setVisibility(View.GONE);
				
				if (bitmapList[(position * 2) + 1 + i] != null) {
					item.ivCover.setImageBitmap(bitmapList[(position * 2) + 1 + i]);
				} else {
					File fp = new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMySmallCoverPath());
					if (fp.exists()) {
						// Running out of memory is retried at half and then quarter resolution. If
						// all three attempts fail, the slot stays null, the view gets a null
						// bitmap, and the next bind tries the decode again.
						try {
							bitmapList[(position * 2) + 1 + i] = BitmapFactory.decodeFile(fp.getAbsolutePath());
						} catch (OutOfMemoryError e) {						
							if (DEFINE.DEBUG) {
								Log.w(DEFINE.DEF_TAG, "image scale 1/2 - ");
							}																				
							try {
								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize = 2;										
								bitmapList[(position * 2) + 1 + i] = BitmapFactory.decodeFile(fp.getAbsolutePath(), opts);
							} catch (OutOfMemoryError oome2) {
								if (DEFINE.DEBUG) {
									Log.w(DEFINE.DEF_TAG, "image scale 1/4 - ");
								}
								try {
									BitmapFactory.Options opts = new BitmapFactory.Options();
									opts.inSampleSize = 4;										
									bitmapList[(position * 2) + 1 + i] = BitmapFactory.decodeFile(fp.getAbsolutePath(), opts);
								} catch (OutOfMemoryError oome3) {
									if (DEFINE.DEBUG) {
										Log.w(DEFINE.DEF_TAG, "OutOfMemoryError - ");
									}
								}
							}
						}								
						item.ivCover.setImageBitmap(bitmapList[(position * 2) + 1 + i]);
					}	else {
						// A missing file only logs; the cover view keeps what the template holds.
						if (DEFINE.DEBUG) {
							Log.w(DEFINE.DEF_TAG, "failed to download image - ");
						}
					}
				}			
			} else {					
				// The cover is requested from the handler, as GET_ISSUE_SMALL_COVERS carrying the
				// issue, at most once per slot. The flag is never reset for an issue that survives
				// updateList.
				if (bCheckServer[(position * 2) + 1 + i] == false) {
					bCheckServer[(position * 2) + 1 + i] = true;
					item.pbProgress.setVisibility(View.VISIBLE);
					// 표지 이미지 요청
					handler.sendMessage(Message.obtain(handler, StoreActivity.GET_ISSUE_SMALL_COVERS, issue));
					item.ivCover.setImageBitmap(null);
					item.ivCover.setBackgroundResource(R.drawable.main_contents_cover_default);	
				}
			}		
		}
		

		return v;
	}

	/**
	 * Appends the id to stoppedIssueID; repeated calls add duplicates.
	 */
	public void stopProgressBar(String issueId) {
		stoppedIssueID.add(issueId);					
	}
	
	/**
	 * Views of one bound issue slot, refreshed by getView on each bind.
	 */
	public class ViewHolder {
		
		public ViewGroup layout;
		public ImageView ivCover;
		public TextView tvContent;
		public TextView tvTitle;
		public ProgressBar pbProgress;
		public ImageButton ibDownload;
		public ImageView ivNewTag;
	}
	
	public void updateList() {
		// Views are invalidated first, and then the list reloads. Cache entries follow their issue
		// id to its new index.
		notifyDataSetInvalidated();
		
		// The old list is kept so each reloaded issue can be matched to its former index.
		ArrayList<Issue> oldList = issueList;
		issueList = IssueHandler.me().getDbList();
		backup_bitmapList = new Bitmap[issueList.size()];
		backup_bCheckServer = new boolean[issueList.size()];
		for (int i = 0 ; i < backup_bitmapList.length ; i++) {
			backup_bitmapList[i] = null;
			backup_bCheckServer[i] = false;
		}
		// Existing cache entries are copied to their issue's new index.
		for (int i = 0 ; i < backup_bitmapList.length ; i++) {
			// The match uses indexOf and so depends on Issue.equals. An issue not found, or found
			// beyond the old arrays, starts with no cover and no request sent, so getView will
			// request its cover again.
			int oldIndex = oldList.indexOf(issueList.get(i));
			if (oldIndex >= 0 && oldIndex < bitmapList.length) {
				backup_bitmapList[i] = bitmapList[oldIndex];
				backup_bCheckServer[i] = bCheckServer[oldIndex];
			}
		}
		// mapItems is left as is, so holders of issues that left the list remain in it.
		bitmapList = backup_bitmapList;
		bCheckServer = backup_bCheckServer;
		backup_bitmapList = null;
		backup_bCheckServer = null;
	}
}
