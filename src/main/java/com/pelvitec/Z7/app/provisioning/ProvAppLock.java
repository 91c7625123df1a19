/*
 * Provisioning screen where the user chooses the application lock password. It reuses the app lock
 * password selection layout, sets the required heading and a suggestion from
 * AppLockPasswordSelection, and wires two listeners. The visibility checkbox acts on both password
 * fields together, and the Next button submits through AppLockSubmitListener.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppLockPasswordSelection;

public class ProvAppLock extends Activity {

    public static String LOG_TAG = "ProvAppLock";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        
        setupViews();
    }
    
    private void setupViews() {
        setContentView( R.layout.app_lock_password_selection );
        
        Button button = (Button) findViewById( R.id.button_next );
        // The Next button is made visible here instead of relying on the layout's default
        // visibility.
        button.setVisibility( View.VISIBLE );
        button.setOnClickListener( nextClickListener );

        TextView passwordSelectionHeadingLabel = (TextView) findViewById( R.id.password_selection_heading );
        TextView passwordSelectionSuggestionLabel = (TextView) findViewById( R.id.password_selection_suggestion );
                
        EditText passwordText = (EditText) findViewById( R.id.password );
        EditText passwordRepeatText = (EditText) findViewById( R.id.password_repeat );
        
        passwordSelectionHeadingLabel.setText( R.string.lockplugin_select_password_required_heading );
        passwordSelectionSuggestionLabel.setText( AppLockPasswordSelection.getPasswordSuggestion( this ) );
        
        CheckBox passwordVisibiltyCheckbox = (CheckBox) findViewById( R.id.password_visibility );
        
        passwordVisibiltyCheckbox.setOnCheckedChangeListener( new AppLockVisibilityListener( this, passwordText, passwordRepeatText ) );
    }

    /**
     * Field initializers run when the activity is constructed, so this listener already exists
     * when onCreate calls setupViews and attaches it.
     */
    private View.OnClickListener nextClickListener = new AppLockSubmitListener(this);
}
