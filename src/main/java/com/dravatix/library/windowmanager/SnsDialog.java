/*
 * Dialog for one social network, chosen by kind 0 or 1, offering cancel, log out and share
 * buttons. onCreate sets the login text from the matching handler's isLogged state. onClick either
 * logs out through that handler, or dismisses and starts N2GViewerShareActivity with the first DB
 * issue's large cover and name.
 */
package com.dravatix.library.windowmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrorel.arena.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.TwitterHandler;
import com.dravatix.viewer.N2GViewerShareActivity;

public class SnsDialog extends AlertDialog implements View.OnClickListener {
	private Context mContext;
	private int mKind;
	private ImageButton btnCancel, login_out, share;
	private TextView logintxt;
	private FacebookHandler mFacebook;
	private TwitterHandler mTwitter;
		
	/**
	 * Factory that forwards to the protected constructor; views are bound later in onCreate.
	 */
	public static SnsDialog build(Context context, int kind) {
		return new SnsDialog(context, kind);
	}
	
	protected SnsDialog(Context context, int kind)  {
		super(context);
		mContext = context;
		mKind = kind;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sns_dialog);
		
		btnCancel = (ImageButton)findViewById(R.id.cancel);
		btnCancel.setOnClickListener(this);
		
		login_out = (ImageButton)findViewById(R.id.login_out);
		login_out.setOnClickListener(this);
		
		logintxt=(TextView)findViewById(R.id.logintxt);
		
		// kind 0: Facebook, kind 1: Twitter
		if(mKind == 0) {
			mFacebook = FacebookHandler.getInstance(mContext);
			if(mFacebook.isLogged()){
				logintxt.setText(R.string.sns_logout);
			}
			else{
				logintxt.setText(R.string.sns_login);
			}
		}
		else if(mKind == 1){
			mTwitter = TwitterHandler.getInstance(mContext);
			if(mTwitter.isLogged()){
				logintxt.setText(R.string.sns_logout);
			}
			else{
				logintxt.setText(R.string.sns_login);
			}
		}
		share = (ImageButton)findViewById(R.id.share);
		share.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if(v.getId() == btnCancel.getId()) {
			dismiss();
		}
		else if(v.getId() == login_out.getId()) {
			// The button always calls logout for the chosen kind, with a null second argument,
			// then closes the dialog; for any other kind it only closes.
			if(mKind == 0) {
				mFacebook.logout(mContext, null);
			}
			else if(mKind == 1){
				mTwitter.logout(mContext, null);
			}
			dismiss();
		}
		else if(v.getId() == share.getId()) {
			// Shares the first entry of the DB list, not a chosen issue. The title string receives
			// a newline, the app name and the issue name as its single format argument.
			Issue issue = IssueHandler.me().getDbList().get(0);
			String filePath = DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+issue.getMyLargeCoverPath();
			String snsTitle = mContext.getString(R.string.share_title, "\n" + mContext.getString(R.string.app_name) + " " + issue.getIssueName());
			
			// The two branches differ only in the "type" extra, which carries the kind; page is
			// fixed at 1. The dialog is dismissed before the share screen opens.
			if(mKind == 0) {
				dismiss();
				Intent intent = new Intent(mContext, N2GViewerShareActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("file", filePath);
				intent.putExtra("page", 1);
				intent.putExtra("title", snsTitle);
				intent.putExtra("message", issue.getIssueName());
				mContext.startActivity(intent);
			}
			else if(mKind == 1){
				dismiss();
				Intent intent = new Intent(mContext, N2GViewerShareActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("file", filePath);
				intent.putExtra("page", 1);
				intent.putExtra("title", snsTitle);
				intent.putExtra("message", issue.getIssueName());
				mContext.startActivity(intent);
			}
		}
	}

}
