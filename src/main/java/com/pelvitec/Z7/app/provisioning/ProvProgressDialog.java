/*
 * Full-window, untitled progress dialog shown while provisioning finishes the login. An integer
 * resource picks between two layouts. A back press either opens a yes/no confirmation first or
 * goes straight to the default Dialog back handling, depending on a flag callers can set.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

public class ProvProgressDialog extends Dialog
{
    private static final String TAG = "ProvProgressDialog";
    
	/**
	 * True by default, so back asks for confirmation unless a caller turns it off.
	 */
	private boolean mCancelConfirmation = true;
	
	public ProvProgressDialog(Context context, Bundle extras) {
		super(context, R.style.Z7_Theme_Provisioning);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Resources r = context.getResources();
        // Any non-zero value selects the alternative layout.
        if (r.getInteger(R.integer.show_powered_by_seven) != 0) {
        	setContentView(R.layout.prov_wait_poweredbyseven);
        } else {
        	setContentView(R.layout.prov_wait);
        }
        
		// Both layouts must contain a TextView with id body, since the result is cast and used
		// without a null check.
		TextView body = (TextView)findViewById(R.id.body);
		body.setText(r.getString(R.string.finalize_login_page_lb_text));
		
        // Dialog's default back handling cancels only when the dialog is cancelable, so this keeps
        // doOnBackPressed able to close it.
        setCancelable(true);
	}
	
	public void setCancelConfirmation(boolean b)
	{
	    mCancelConfirmation = b;
	}

	@Override
	public void onBackPressed() {
        if (mCancelConfirmation) {
            // Choosing no has no listener, so only the confirmation closes and the progress dialog
            // stays up.
            AlertDialog.Builder b = new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.prov_cancel_login_dialog_title)
                .setMessage(R.string.email_confirm_discard)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Z7Logger.v(TAG, "cancel approved.");
                        doOnBackPressed();
                    }
                })
                .setNegativeButton(R.string.button_no, null);
            b.create().show();
        }
        else {
            doOnBackPressed();
        }
	}
	
	/**
	 * Inside the anonymous OnClickListener, super would mean the listener's superclass, so this
	 * helper is how the listener reaches Dialog.onBackPressed.
	 */
	private void doOnBackPressed()
	{
        super.onBackPressed();
	}
    
}
