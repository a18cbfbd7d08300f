/*
 * Presents a two-button dialog from the gender_dialog layout and saves the chosen gender through
 * DEFINE.setGender, closing after any tap. onCreate loads the layout, applies the shared fonts and
 * makes the dialog the click listener for both buttons, so onClick handles every choice.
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

public class GenderDialog extends AlertDialog implements View.OnClickListener
{

	/**
	 * Creates the dialog without showing it; the caller calls show, which runs onCreate.
	 */
	public static GenderDialog build ( Context context )
	{
		return new GenderDialog( context );
	}
	
	protected GenderDialog ( Context context )
	{
		super(context);
	}
	
	
    private ImageButton male;
    private ImageButton female;

    private TextView description;
    private TextView maletext;
    private TextView femaletext;
    private TextView title;

    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.gender_dialog );

        title = (TextView)findViewById(R.id.dialog_title);
        description = (TextView)findViewById(R.id.dialog_message);
        maletext = (TextView)findViewById(R.id.maletext);
        femaletext = (TextView)findViewById(R.id.femaletext);
        
        
        title.setTypeface( DEFINE.nanum_bold_face );
        description.setTypeface( DEFINE.nanum_face );
        maletext.setTypeface( DEFINE.nanum_face );
        femaletext.setTypeface( DEFINE.nanum_face );
        
        male = (ImageButton)findViewById(R.id.male);
        male.setOnClickListener( this );

        female = (ImageButton)findViewById(R.id.female);
        female.setOnClickListener( this );
    }

    @Override
    public void onClick ( View v )
    {
        // A tap on male stores "M" and a tap on female stores "F". Every click ends in dismiss, so
        // one tap both records the choice and closes the dialog.
        if ( v.getId() == male.getId() )
        {
            DEFINE.setGender("M", false);
        }
        else if( v.getId() == female.getId() )
        {
        	DEFINE.setGender("F", false);
        }

        dismiss();
    }
}
