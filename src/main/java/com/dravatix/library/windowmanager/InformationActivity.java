/*
 * Runs the settings and information screen. It restores three stored toggles, shows the installed
 * and newest app versions, reports the storage used by downloads, and offers store, delete-all and
 * sharing actions. onCreate loads the layout and calls initView, which binds every view, reads the
 * saved settings through DEFINE.readSettingValue and registers this activity as both click
 * listener and checked-change listener. onCheckedChanged writes each toggle back to DEFINE, and
 * onClick dispatches by view id to closing, the store, deletion or sharing. Sharing first checks
 * connectivity; without a network it falls back to networkCheck, which shows a toast through the
 * shared handler.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrorel.arena.R;
import com.jalrorel.lib.LogoActivity;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.messagemanager.PushServiceRegister;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.TwitterHandler;

import java.util.ArrayList;

public class InformationActivity extends Activity implements View.OnClickListener , CompoundButton.OnCheckedChangeListener {
	// button
	private ImageButton cancelBT;
	private ImageButton settingBT;
	private ImageButton goMarket;
	private ImageButton deleteAll;

	// check box
	private CheckBox checkPushNoti;
	private CheckBox network3gNoti;
	private CheckBox magazineSaveLastView;

	// sns
	private FacebookHandler mFacebook;
	private TwitterHandler mTwitter;

	private SnsDialog snsDialog;

	private RelativeLayout settingRL;

	private RelativeLayout social_title;
	private LinearLayout social_body;
	private RelativeLayout facebook_body;
	private RelativeLayout twitter_body;
	private RelativeLayout email_body;

	/**
	 * Application context captured in onCreate before initView runs. It is null until then and is
	 * used for strings, toasts, connectivity checks and issue handling.
	 */
	private Context context;

	private TextView currentTotalSize;
	private TextView version_info_title;
	private TextView push_setting_title;
	private TextView alert_desc;
	private TextView continue_check_title;
	private TextView continue_desc;
	private TextView check_magazine_save_view_title;
	private TextView storage_manager_title;
	private TextView delete_all_title;
	private TextView delete_button_txt;
	private TextView magazine_total_space;
	private TextView my_app_version;
	private TextView my_newest_version;
	private TextView version_desc;

	private TextView share_title;
	
	private TextView check_push_title;

	private TextView check_network3g_title;

	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.information_activity );
		context = getApplicationContext();
		initView();
	}

	/**
	 * Created while the activity is constructed, so it posts to the constructing thread's looper,
	 * normally the main thread; networkCheck relies on this to show its toast.
	 */
	Handler handler = new Handler();

	private void initView ( ) {
		
		cancelBT = (ImageButton)findViewById( R.id.cancel );
		cancelBT.setOnClickListener( this );

		settingBT = (ImageButton)findViewById( R.id.setting );
		settingBT.setOnClickListener( this );

		settingRL = (RelativeLayout)findViewById( R.id.set );

		// Loads the stored settings before the three checkboxes below read them through the DEFINE
		// getters.
		DEFINE.readSettingValue();

		checkPushNoti = (CheckBox)findViewById( R.id.check_push );
		// The listener is attached before setChecked. If the box starts unchecked, restoring a
		// true value fires onCheckedChanged, which writes the value back and, for push, calls
		// registerPushService again each time the screen opens.
		checkPushNoti.setOnCheckedChangeListener( this );
		if ( DEFINE.getPushNoti() ) {
			checkPushNoti.setChecked( true );
		}

		network3gNoti = (CheckBox)findViewById( R.id.check_network3g );
		network3gNoti.setOnCheckedChangeListener( this );
		if ( DEFINE.get3gNetworkNoti() ) {
			network3gNoti.setChecked( true );
		}

		magazineSaveLastView = (CheckBox)findViewById( R.id.check_magazine_save_view );
		magazineSaveLastView.setOnCheckedChangeListener( this );
		if ( DEFINE.getMagazineSaveLastView() ) {
			magazineSaveLastView.setChecked( true );
		}

		goMarket = (ImageButton)findViewById( R.id.my_market );
		// The Play Store picks its own image; any other market picks the generic one.
		if ( DEFINE.DEF_MARKET_TYPE == DEFINE.MARKET_TYPE_PLAY_STORE ) {
			// google
			goMarket.setImageResource( R.drawable.infosetting_btn_android_playstore );

		} else {
			goMarket.setImageResource( R.drawable.infosetting_btn_android );
		}
		goMarket.setOnClickListener( this );

		// Uses the same view id as magazine_total_space further down, so both fields refer to one
		// TextView. It must be bound before updateCurrentTotalSize runs.
		currentTotalSize = (TextView)findViewById( R.id.magazine_total_space );

		deleteAll = (ImageButton)findViewById( R.id.delete_all );
		deleteAll.setOnClickListener( this );

		updateCurrentTotalSize();

		version_info_title = (TextView)findViewById( R.id.version_info_title );
		version_info_title.setTypeface( DEFINE.nanum_bold_face );

		push_setting_title = (TextView)findViewById( R.id.push_setting_title );
		push_setting_title.setTypeface( DEFINE.nanum_bold_face );

		alert_desc = (TextView)findViewById( R.id.alert_desc );
		alert_desc.setTypeface( DEFINE.nanum_face );

		check_push_title = (TextView)findViewById( R.id.check_push_title );
		check_push_title.setTypeface( DEFINE.nanum_face );

		check_network3g_title = (TextView)findViewById( R.id.check_network3g_title );
		check_network3g_title.setTypeface( DEFINE.nanum_face );

		continue_check_title = (TextView)findViewById( R.id.continue_check_title );
		continue_check_title.setTypeface( DEFINE.nanum_bold_face );

		continue_desc = (TextView)findViewById( R.id.continue_desc );
		continue_desc.setTypeface( DEFINE.nanum_face );

		check_magazine_save_view_title = (TextView)findViewById( R.id.check_magazine_save_view_title );
		check_magazine_save_view_title.setTypeface( DEFINE.nanum_face );

		storage_manager_title = (TextView)findViewById( R.id.storage_manager_title_txt );
		storage_manager_title.setTypeface( DEFINE.nanum_bold_face );

		delete_all_title = (TextView)findViewById( R.id.delete_all_title );
		delete_all_title.setTypeface( DEFINE.nanum_face );

		delete_button_txt = (TextView)findViewById( R.id.delete_button_txt );
		delete_button_txt.setTypeface( DEFINE.nanum_face );

		magazine_total_space = (TextView)findViewById( R.id.magazine_total_space );
		magazine_total_space.setTypeface( DEFINE.nanum_face );

		my_app_version = (TextView)findViewById( R.id.my_app_version );
		my_app_version.setTypeface( DEFINE.nanum_face );

		my_newest_version = (TextView)findViewById( R.id.my_newest_version );
		my_newest_version.setTypeface( DEFINE.nanum_face );

		version_desc = (TextView)findViewById( R.id.version_desc );
		version_desc.setTypeface( DEFINE.nanum_face );

		my_app_version.setText( getString( R.string.current_version ) + " " + DEFINE.DEF_APP_VERSION_NAME );
		my_newest_version.setText( getString( R.string.newest_version ) + " " + DEFINE.DEF_NEWEST_APP_VERSION_NAME );

		share_title = (TextView)findViewById( R.id.tv_share );
		share_title.setTypeface( DEFINE.nanum_bold_face );

		social_title = (RelativeLayout)findViewById( R.id.social_title );
		social_body = (LinearLayout)findViewById( R.id.social_body );

		facebook_body = (RelativeLayout)findViewById( R.id.facebook_body );
		facebook_body.setOnClickListener( this );

		twitter_body = (RelativeLayout)findViewById( R.id.twitter_body );
		twitter_body.setOnClickListener( this );

		email_body = (RelativeLayout)findViewById( R.id.email_body );
		email_body.setOnClickListener( this );

		// Only the exact string "false" hides the sharing section; any other value, such as
		// "False", leaves it visible.
		if ( getString( R.string.DEF_HAS_SHARED ).equals( "false" ) ) {
			// sharing disabled: hide the social section
			social_title.setVisibility( View.GONE );
			social_body.setVisibility( View.GONE );
		}

	}

	@Override
	public void onCheckedChanged ( CompoundButton buttonView , boolean isChecked ) {
		// check btn
		if ( buttonView == checkPushNoti ) {
			// Stores the new state first, then registers or unregisters the push service to match
			// it, using the application context.
			DEFINE.setPushNoti( isChecked , true );
			if ( isChecked ) {
				PushServiceRegister.me().registerPushService( getApplicationContext() );
			} else {
				PushServiceRegister.me().unregisterPushService( getApplicationContext() );
			}
		} else if ( buttonView == network3gNoti ) {
			DEFINE.set3gNetworkNoti( isChecked , true );
		} else if ( buttonView == magazineSaveLastView ) {
			DEFINE.setMagazineSaveLastView( isChecked , true );
		}
	}

	@Override
	public void onClick ( View v ) {

		// Dispatches on view id, with each branch handling one control registered in initView.
		if ( v.getId() == cancelBT.getId() ) {
			// 창닫기
			this.finish();
			// Must follow finish to take effect: 0 disables the entering animation, and
			// R.anim.down plays as this screen exits.
			overridePendingTransition( 0 , R.anim.down );
		} else if ( v.getId() == settingBT.getId() ) {

			// Only reveals the settings panel; nothing in this class hides it again.
			settingRL.setVisibility( View.VISIBLE );

		} else if ( v.getId() == goMarket.getId() ) {

			LogoActivity.goToStore( this , null );

		} else if ( v.getId() == deleteAll.getId() ) {

			// Deletion is refused while StorageActivity reports a download in progress; in that
			// case an explanation dialog with a single OK button appears instead.
			if ( !StorageActivity.isDownloadingProgressed() ) {
				// yes go delete;
				AlertDialog dlg = new AlertDialog.Builder( this ).create();
				dlg.setTitle( context.getString( R.string.delete_all_title ) );
				dlg.setMessage( context.getString( R.string.delete_all_message ) );
				dlg.setButton( getString( R.string.normal_cancel ) , new DialogInterface.OnClickListener() {
					public void onClick ( DialogInterface dialog , int whichButton ) {
						dlg.dismiss();
					}
				} );
				dlg.setButton2( getString( R.string.normal_ok ) , new DialogInterface.OnClickListener() {
					public void onClick ( DialogInterface dialog , int whichButton ) {
						// delete all and update
						IssueHandler.me().deleteManyIssues( context , IssueHandler.me().getDbListWithDownloadedIssues() );
						IssueHandler.me().synchronizeDBList( context );

						updateCurrentTotalSize();
					}
				} );

				dlg.show();
			} else {
				// there is some downloads in progress;
				AlertDialog dlg = new AlertDialog.Builder( this ).create();
				dlg.setTitle( context.getString( R.string.delete_all_title ) );
				dlg.setMessage( context.getString( R.string.cannot_delete_all ) );
				dlg.setButton( getString( R.string.normal_ok ) , new DialogInterface.OnClickListener() {
					public void onClick ( DialogInterface dialog , int whichButton ) {
						dlg.dismiss();
					}
				} );
				dlg.show();
			}
		} else if ( v.getId() == facebook_body.getId() ) {
			// facebook
			if ( !NetworkStatusChecker.me().isEnabledNetwork( context ) ) {
				networkCheck();

			} else {
				// A logged-in user gets an SnsDialog (type 0 here, 1 on the Twitter path).
				// Otherwise login starts and no dialog opens during this click.
				mFacebook = FacebookHandler.getInstance( context );
				if ( mFacebook.isLogged() ) {
					snsDialog = SnsDialog.build( this , 0 );
					snsDialog.show();

				} else {
					mFacebook.login( this , null );
				}
			}

		} else if ( v.getId() == twitter_body.getId() ) {
			// twitter login
			if ( !NetworkStatusChecker.me().isEnabledNetwork( context ) ) {
				networkCheck();
			} else {
				mTwitter = TwitterHandler.getInstance( context );
				if ( mTwitter.isLogged() ) {
					snsDialog = SnsDialog.build( this , 1 );
					snsDialog.show();
				} else {
					mTwitter.login( this , null );
				}
			}
		} else if ( v.getId() == email_body.getId() ) {
			// email_body
			if ( !NetworkStatusChecker.me().isEnabledNetwork( context ) ) {
				networkCheck();
			} else {
				// Shares only the first issue in the list; when the list is empty, the click does
				// nothing.
				ArrayList<Issue> issueList = IssueHandler.me().getDbList();
				if ( issueList.size() > 0 ) {
					Issue issue = issueList.get( 0 );

					try {
						// Builds an HTML body from the issue description, the localized email_body
						// text and a link to DEF_MAGAZINE_HTTP_URI. Html.fromHtml later turns it
						// into styled text for EXTRA_TEXT.
						String mailBody = "<html><boby>" + issue.getIssueDesc();
						mailBody += "<p><p>" + getApplicationContext().getString( R.string.email_body ) + "<p>";
						mailBody += "<a href=\"" + DEFINE.DEF_MAGAZINE_HTTP_URI + "\">" + DEFINE.DEF_MAGAZINE_HTTP_URI + "<p><p></boby></html>";
						Log.d( "devtag" , mailBody );

						Intent sendIntent = new Intent( Intent.ACTION_SEND );
						// The email_title format string receives one argument: the app name, a
						// space and the issue name.
						sendIntent.putExtra( Intent.EXTRA_SUBJECT , String.format( getApplicationContext().getString( R.string.email_title ) , getApplicationContext().getString( R.string.app_name ) + " " + issue.getIssueName() ) );
						sendIntent.setType( "text/html" );
						sendIntent.putExtra( Intent.EXTRA_TEXT , Html.fromHtml( mailBody ) );
						// Attaches the large cover as a file URI, formed by appending the issue's
						// cover path to DEF_MAGAZINE_COVER_DIRECTORY.
						sendIntent.putExtra( Intent.EXTRA_STREAM , Uri.parse( "file://" + DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath() ) );

						startActivity( sendIntent );
					} catch ( Exception e ) {
						e.printStackTrace();
						Toast.makeText( context , R.string.share_fail , Toast.LENGTH_SHORT ).show();
					}
				}
			}
		}

	}

	/**
	 * Shows a fixed Korean connectivity message. The worker thread only posts to handler, so the
	 * toast itself is created on the handler's thread.
	 */
	private void networkCheck ( ) {

		new Thread( new Runnable() {

			@Override
			public void run ( ) {
				handler.post( new Runnable() {
					public void run ( ) {
						Toast.makeText( context , "네트워크에 접속할 수 없습니다. 네트워크를 체크하고 다시 이용 바랍니다." , Toast.LENGTH_SHORT ).show();
					}
				} );
			}
		} ).start();
	}

	private void updateCurrentTotalSize ( ) {
		long totalUsedSize = FileManager.me().getUsedFileSystemSize();
		// bytes to hundredths of a gigabyte
		long hundredthsOfGb = ( int ) ( totalUsedSize / 1.0E7 );
		// Dividing by 10^7 and truncating gives hundredths of a decimal gigabyte, and dividing by
		// 100 restores the decimal point. For example, 2,345,678,901 bytes gives 234, shown as
		// 2.34Gb, while anything under 10,000,000 bytes shows 0.0Gb.
		currentTotalSize.setText( getString( R.string.current_total_size ) + " : " + ( hundredthsOfGb / 100.0f ) + "Gb" );
	}
}
