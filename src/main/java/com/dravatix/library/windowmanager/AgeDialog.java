/*
 * Shows a dialog built from the age_dialog layout with five image buttons, one per age bracket. It
 * saves the bracket the user taps through DEFINE.setAgeGroup and then closes. build creates the
 * dialog, and onCreate inflates the layout, applies the shared fonts and registers the dialog
 * itself as the click listener, so every tap on a bracket button is routed to onClick.
 */
package com.dravatix.library.windowmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrorel.arena.R;
import com.dravatix.library.DEFINE;

public class AgeDialog extends AlertDialog implements View.OnClickListener
{
	/**
	 * Creates the dialog without showing it; the caller must call show, which runs onCreate the
	 * first time.
	 */
	public static AgeDialog build ( Context context )
	{
		return new AgeDialog( context );
	}
	
	protected AgeDialog ( Context context )
	{
		super(context);
	}

	private ImageButton age10;
	private ImageButton age20;
	private ImageButton age30;
	private ImageButton age40;
	private ImageButton age50;
	
	private TextView description;
	private TextView title;

	private TextView age10TV;
	private TextView age20TV;
	private TextView age30TV;
	private TextView age40TV;
	private TextView age50TV;
	
	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The layout must be set before any findViewById call below, or every lookup returns null
		// and the typeface and listener calls fail.
		setContentView( R.layout.age_dialog );
		
		title		= (TextView)findViewById(R.id.dialog_title);
		description	= (TextView)findViewById(R.id.dialog_message);

		age10TV = (TextView)findViewById( R.id.age10text );		
		age20TV = (TextView)findViewById( R.id.age20text );		
		age30TV = (TextView)findViewById( R.id.age30text );		
		age40TV = (TextView)findViewById( R.id.age40text );		
		age50TV = (TextView)findViewById( R.id.age50text );		
		
		
		title.setTypeface( DEFINE.nanum_bold_face );
		description.setTypeface( DEFINE.nanum_face );
		
		age10TV.setTypeface( DEFINE.nanum_face );
		age20TV.setTypeface( DEFINE.nanum_face );
		age30TV.setTypeface( DEFINE.nanum_face );
		age40TV.setTypeface( DEFINE.nanum_face );
		age50TV.setTypeface( DEFINE.nanum_face );
		
		age10 = (ImageButton)findViewById(R.id.age10);
		age10.setOnClickListener( this );
		age20 = (ImageButton)findViewById(R.id.age20);
		age20.setOnClickListener( this );
		age30 = (ImageButton)findViewById(R.id.age30);
		age30.setOnClickListener( this );
		age40 = (ImageButton)findViewById(R.id.age40);
		age40.setOnClickListener( this );
		age50 = (ImageButton)findViewById(R.id.age50);
		age50.setOnClickListener( this );
	}
	
	@Override
	public void onClick ( View v )
	{
		// Matches the clicked view by id and stores the decade as a string; for example, a tap on
		// age30 stores "30". A view that matches none of the five still reaches dismiss, so the
		// dialog closes without changing the age group.
		if ( v.getId() == age10.getId() )
		{
			DEFINE.setAgeGroup( "10" , false);
		}
		else if( v.getId() == age20.getId() )
		{
			DEFINE.setAgeGroup( "20" , false);
		}
		else if( v.getId() == age30.getId() )
		{
			DEFINE.setAgeGroup( "30" , false);
		}
		else if( v.getId() == age40.getId() )
		{
			DEFINE.setAgeGroup( "40" , false);
		}
		else if( v.getId() == age50.getId() )
		{
			DEFINE.setAgeGroup( "50" , false);
		}
		
		dismiss();
	}
}
