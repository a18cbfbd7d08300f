/*
 * Lays out stored issues as a grid inside a list, where row 0 holds columnCount - 2 cells and
 * every later row holds columnCount cells, and drives each cell's download, install and completed
 * look. getView builds each row from scratch and fills its cells through setStorageItem, which
 * records each cell's views in mapItems by issue id. updateView is called both when a cell is
 * built and later from outside, with an issue id, a state flag and a percent. It writes the flag
 * into statusList at the issue's index so a rebuilt row shows the same state, then switches the
 * cell's widgets and click listener.
 */
package com.dravatix.library.windowmanager.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrorel.arena.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.filemanager.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class StorageAdapter extends BaseAdapter{

	private Context context = null;
	private ArrayList<Issue> issueList = null;
	private int columnCount = 0; // 첫 줄은 두 칸을 비우고 (columnCount - 2)개만 사용
	/**
	 * Per-issue state flags, indexed like issueList; the list may be shorter than issueList, and
	 * missing entries read as 0.
	 */
	private ArrayList<Integer> statusList = null;
	private LayoutInflater layoutInflater = null;
	private Boolean bShowDeleteState = false;
	/**
	 * Views of the most recently built cell for each issue id; a rebuilt cell replaces the entry,
	 * so updateView only reaches the newest one.
	 */
	private HashMap<String, ItemStorage> mapItems = null;
	private OnClickListener downloadClickListener = null;
	private OnClickListener stopClickListener = null;
	private OnClickListener deleteClickListener = null;
	private OnClickListener viewClickListener = null;
	
	
	public StorageAdapter(Context _context, OnClickListener _downloadClickListener, OnClickListener _stopClickListener,
			OnClickListener _deleteClickListener, OnClickListener _viewClickListener, 
			ArrayList<Issue> ilist, ArrayList<Integer> slist, int column) {
		
		context = _context;
		columnCount = column;
		issueList = ilist;
		statusList = slist;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		mapItems = new HashMap<String, ItemStorage>();
		
		downloadClickListener = _downloadClickListener;
		stopClickListener = _stopClickListener;
		deleteClickListener = _deleteClickListener;
		viewClickListener = _viewClickListener;
	}

	/**
	 * Only stores the value; nothing here refreshes the list, so it applies from the next getCount
	 * and getView calls.
	 */
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}
	
	public void setDeleteState(Boolean bFlag) {
		bShowDeleteState = bFlag;
	}

	/**
	 * Replaces the list reference without touching statusList, whose entries stay tied to indexes
	 * rather than to issues.
	 */
	public void refreshIssueList(ArrayList<Issue> ilist) {
		this.issueList = ilist;
	}	
	
	@Override
	public int getCount() {
		
		int itemCount = 0;
		
		if (issueList == null) {
			return itemCount;	
		} else if(issueList.size() <= columnCount - 2) { // 첫 라인만 채워지고 그 이하인 경우
			itemCount = 1;
		} else {
			// For columnCount 4 and 9 issues: 9 - 2 = 7 are left after row 0, 7 % 4 = 3, so 7 / 4
			// + 2 = 3 rows holding 2, 4 and 3 cells. An empty list still gives 1 row, since 0 <=
			// columnCount - 2.
			int listCount = issueList.size() - (columnCount - 2);  // 첫번 째 라인 아이템의 갯수를 제외함
			if (listCount % columnCount != 0) {
				itemCount = (listCount / columnCount) + 1 + 1;  // 총 아이템 갯수를 구해서 몇 줄이 되는지 계산
			} else {
				itemCount = (listCount / columnCount) + 1;
			}
		}
		
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int mycolumnCount = 0;
		int currentItempositionInList = 0;
		View mainView = null;
		
		// Only columnCount 4 picks a 2-cell first row and 4-cell later rows; any other value uses
		// a 4-cell first row and 6-cell later rows.
		if (columnCount == 4) {
			if (position == 0) {
				// convertView is ignored, so every call inflates a fresh row and a fresh item view
				// for each filled cell.
				mainView = layoutInflater.inflate(R.layout.storage_ad2_item, null);
				mycolumnCount = 2;
			} else {
				mainView = layoutInflater.inflate(R.layout.storage_no_ad4_item, null);
				mycolumnCount = 4;
			}
					
		} else {
			if (position == 0) {
				mainView = layoutInflater.inflate(R.layout.storage_ad4_item, null);
				mycolumnCount = 4;
			} else {
				mainView = layoutInflater.inflate(R.layout.storage_no_ad6_item, null);
				mycolumnCount = 6;
			} 
		}
	
		for( int i = 0 ; i < mycolumnCount ; i ++)
		{
		
			if (position == 0) {
				currentItempositionInList = i;
			} else {
				// Skips the first row's columnCount - 2 issues, then the full rows before this
				// one; for columnCount 6, position 2 and i 3 this gives 4 + 6 + 3 = 13.
				currentItempositionInList = (columnCount -2) + ((columnCount * (position - 1)) + i);
			}

			int flagSelect = 0;
			FrameLayout tempLayout = null;
			switch (i) {
				case 0: tempLayout = (FrameLayout) mainView.findViewById(R.id.storage_first_item); break;

				case 1:	tempLayout = (FrameLayout) mainView.findViewById(R.id.storage_second_item); break;

				case 2: tempLayout = (FrameLayout) mainView.findViewById(R.id.storage_third_item); break;
				
				case 3: tempLayout = (FrameLayout) mainView.findViewById(R.id.storage_fourth_item); break;

				case 4: tempLayout = (FrameLayout) mainView.findViewById(R.id.storage_fifth_item); break;
				
				case 5: tempLayout = (FrameLayout) mainView.findViewById(R.id.storage_sixth_item); break;
			}
					
			Issue storeIssue = null;
			// An index past the list leaves storeIssue null, and setStorageItem then leaves the
			// cell empty; a short statusList gives flag 0.
			if (issueList.size() > currentItempositionInList) {
				storeIssue = issueList.get(currentItempositionInList);
			}

			if (statusList.size() > currentItempositionInList) {
				flagSelect = statusList.get(currentItempositionInList);
			}
			
			setStorageItem(tempLayout, storeIssue, flagSelect);	
		}
 
		return mainView;
	}
	
	/**
	 * Inflates one cell into its container, sets the cover and delete icon, registers the views in
	 * mapItems, and applies nFlagSelect through updateView with percent 0.
	 */
	private void setStorageItem(ViewGroup userContainer, Issue userIssue, int nFlagSelect) {

		if (userContainer == null || userIssue == null) {
			return;
		}

		View tempLayout =layoutInflater.inflate(R.layout.item_storage, null);		 
		userContainer.addView(tempLayout);
		
		// The container carries the issue as its tag, so whichever listener updateView sets later
		// can read which issue was clicked.
		userContainer.setOnClickListener(downloadClickListener);
		userContainer.setTag(userIssue);
		
		ItemStorage item = new ItemStorage();
		item.issue = userIssue;
		mapItems.put(item.issue.getIssueId(), item);	

		item.ivCover = (ImageView) tempLayout.findViewById(R.id.cover);
		File coverfile = new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + "/" + item.issue.getMyLargeCoverPath());
		// The cover is drawn as the image view's background; when the content path is valid, the
		// foreground image is also cleared.
		if (coverfile.exists()) {
			item.ivCover.setBackgroundDrawable(Drawable.createFromPath(coverfile.getAbsolutePath()));
			if(FileManager.isValidIssuePath(item.issue.getMyContentPath())){
				item.ivCover.setImageDrawable(null);
			}
		}  

		item.container = userContainer;
		item.progressInstall = (ProgressBar) tempLayout.findViewById(R.id.installing); // 설치 section
		item.sbProgress = (SeekBar) tempLayout.findViewById(R.id.downloadseekbar);
		item.tvProgress = (TextView) tempLayout.findViewById(R.id.persent_text);
		item.tvDownload = (TextView) tempLayout.findViewById(R.id.redownload); 
		item.ivDownload = (ImageView) tempLayout.findViewById(R.id.download); // 다운로드 section
		item.tvInstalling = (TextView) tempLayout.findViewById(R.id.installing_text);
		item.ivDelete = (ImageView) tempLayout.findViewById(R.id.delete);

		// The delete icon is shown and wired only in delete mode; otherwise its listener is
		// removed as well as the icon being hidden.
		if(bShowDeleteState == true){
			item.ivDelete.setVisibility(View.VISIBLE);
			item.ivDelete.setTag(userIssue);
			item.ivDelete.setOnClickListener(deleteClickListener);
		}else{
			item.ivDelete.setVisibility(View.GONE);
			item.ivDelete.setOnClickListener(null);
		}
		
		updateView(item.issue.getIssueId(), nFlagSelect, 0);
	}
	
	/**
	 * Returns without change for a null id or an id with no built cell, which includes ids removed
	 * by deleteItemView; percent is used only for flag 2.
	 */
	public void updateView(String issueID, int flags, int percent) {

		if (issueID == null) {
			return;
		}
		
		ItemStorage item = mapItems.get(issueID);
		if (item == null) {
			return;
		}
		
		// Writing the flag back by list index lets a rebuilt cell keep the state. A short
		// statusList is filled with 0, the ready state, up to that index.
		for(Issue findIssue : issueList){
		if(findIssue.getIssueId().equals(issueID)){
			while (statusList.size() <= issueList.indexOf(findIssue)) {
				statusList.add(0);
			}
			statusList.set(issueList.indexOf(findIssue), flags);
		}
	}
		
		// Flag 0 passes true to setReadyState, so the continue-download text shows. Flag 1 and any
		// value above 4 fall to default and act like 4, with the click going to the view listener.
		switch (flags) {
			case 0: // 다운로드 대기
				item.container.setOnClickListener(downloadClickListener);
				setReadyState(item, true);
				break;
			case 2: // 다운로드 중
				item.container.setOnClickListener(stopClickListener);
				setDownloadProgress(item, percent);
				break;
			case 3: // 설치 중
				item.container.setOnClickListener(stopClickListener);
				setInstallState(item);
				break;
			case 4: // 완료
				item.container.setOnClickListener(viewClickListener);
				setReadyState(item, false);
				break;
			default:
				item.container.setOnClickListener(viewClickListener);
				setReadyState(item, false);
				break;
		}
	}
	
	/**
	 * Shows the seek bar and percent text for a download at percent, hiding the install bar and
	 * both download controls.
	 */
	private void setDownloadProgress(ItemStorage item, int percent) {	
		
		item.progressInstall.setVisibility(View.GONE); // 설치 영역
		
		item.tvDownload.setVisibility(View.GONE); // 다시 받기
		item.ivDownload.setVisibility(View.GONE); // 다운로드 버튼

		item.sbProgress.setVisibility(View.VISIBLE); // 다운로드 프로그래스바
		item.sbProgress.setProgress(percent);
		item.tvProgress.setVisibility(View.VISIBLE);		
		item.tvProgress.setText(percent + "%");
	}
	
	/**
	 * Swaps the download progress widgets for the install progress bar and its text, and keeps
	 * both download controls hidden.
	 */
	private void setInstallState(ItemStorage item) {
		
		item.sbProgress.setVisibility(View.GONE);

		item.tvProgress.setVisibility(View.GONE);
		
		item.progressInstall.setVisibility(View.VISIBLE); // 설치 프로그래스바

		item.tvInstalling.setVisibility(View.VISIBLE);
		
		item.tvDownload.setVisibility(View.GONE);
		item.ivDownload.setVisibility(View.GONE);		
	}
	
	/**
	 * Hides the progress and install widgets and shows the download button. With isDownloadStopped
	 * it also shows the continue text; otherwise it clears the cover's foreground image and hides
	 * that text.
	 */
	private void setReadyState(ItemStorage item, boolean isDownloadStopped) {
		
		item.progressInstall.setVisibility(View.GONE); // 설치 영역

		item.tvDownload.setVisibility(View.GONE); // 다시받기
		item.ivDownload.setVisibility(View.VISIBLE); // 다운로드 버튼

		item.tvProgress.setVisibility(View.GONE); 
		item.sbProgress.setVisibility(View.GONE); // 프로그래스바
		
		item.tvInstalling.setVisibility(View.GONE);
		
		if (isDownloadStopped) {
			item.tvDownload.setVisibility(View.VISIBLE);
			item.tvDownload.setText(context.getString(R.string.download_continue));//"continue to download"
		} else {
			item.ivCover.setImageDrawable(null);
			item.tvDownload.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only drops the view mapping; the cell stays on screen, and updateView ignores the id until a
	 * rebuilt row registers it again.
	 */
	public void deleteItemView(String issueID) {
		
		mapItems.remove(issueID);
	}

	/**
	 * Views of one grid cell, filled by setStorageItem and switched between states by updateView.
	 */
	public class ItemStorage{
		
		public ViewGroup container;
		public Issue issue;
		// 표지
		public ImageView ivCover;
		// 설치 영역
		public ProgressBar progressInstall;
		public TextView tvInstalling;
		// 다운로드 진행 영역
		public SeekBar sbProgress;
		public TextView tvProgress;
		// 다시 받기
		public TextView tvDownload;
		// 다운로드 버튼
		public ImageView ivDownload;
		// 삭제
		public ImageView ivDelete;
	}
}
