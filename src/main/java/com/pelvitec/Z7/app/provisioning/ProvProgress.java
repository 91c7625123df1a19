/*
 * Wait screen shown while provisioning runs. If the client is not connected it shows a connection
 * error and skips the layout; otherwise it picks a layout by resource flag and can take its body
 * text and cancel behaviour from intent extras. When cancelable, back asks for confirmation before
 * cancelling.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.token.Result;

public class ProvProgress extends ProvActivity
{
	/**
	 * Taken from the "is_alert" extra and stays false when the client is not connected.
	 */
	private boolean cancelable;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!clientApp.isConnected())
        {
        	showError(Result.connectionFailed.getCode(), getResources().getString(R.string.connection_failure));
        }
        else
        {
        	// A nonzero show_powered_by_seven resource picks the branded wait layout.
        	if(getResources().getInteger(R.integer.show_powered_by_seven)!=0)
        		setContentView(R.layout.prov_wait_poweredbyseven);
        	else
        		setContentView(R.layout.prov_wait);
        	
        	if (getIntent().hasExtra("progress_text"))
            {
                TextView text = (TextView)findViewById(R.id.body);
                text.setText(getIntent().getStringExtra("progress_text"));
            }

            cancelable = getIntent().getBooleanExtra("is_alert", false);
            // Only the presence of "disable_errors" matters, not its value.
            if (getIntent().hasExtra("disable_errors"))
            {
                passwordCheckRequired = true;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back while cancelable and not finishing shows a yes/no dialog titled with the
    	// "progress_cancel_text" extra; Yes runs ProvProgressCancelListener and No just closes the
    	// dialog. Any other key, or back when not cancelable, goes to the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK && cancelable && !isFinishing())
        {
	        AlertDialog dialog = new AlertDialog.Builder(this)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(getIntent().getStringExtra("progress_cancel_text"))
	            .setMessage(getText(R.string.email_confirm_discard))
	            .setPositiveButton(R.string.button_yes, new ProvProgressCancelListener(ProvProgress.this))
	            .setNegativeButton(R.string.button_no, null)
	            .create();
	        dialog.show();
        	
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
}
