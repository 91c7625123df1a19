/*
 * Titleless wait dialog shown while login is finalised, with a spinner that can be hidden. On back
 * press, confirmOnBack decides between asking first and closing at once. The confirmation alert's
 * yes button leads to closeWithoutConfirm, which runs the plain Dialog back handling and skips the
 * confirmation override.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valrevio.Z7.R;

public class ProvWaitDialog extends Dialog
{
    /**
     * Defaults to true, so back asks for confirmation until setConfirmOnBack(false) is called.
     */
    private boolean confirmOnBack = true;
    
    public ProvWaitDialog(final Context context, final Bundle params)
    {
        super(context, R.style.Z7_Theme_Provisioning);
        
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Resources r = context.getResources();
        // Any nonzero value of the integer resource selects the powered-by layout.
        if (r.getInteger(R.integer.show_powered_by_seven) != 0) {
            setContentView(R.layout.prov_wait_poweredbyseven);
        }
        else
            setContentView(R.layout.prov_wait);
        
        ((TextView) findViewById(R.id.body)).setText(r.getString(R.string.finalize_login_page_lb_text));
        
        // Cancelable, so the base back handling reached through closeWithoutConfirm cancels the
        // dialog.
        setCancelable(true);
    }
    
    public void setSpinnerVisible(final boolean visible)
    {
        final View spinner = findViewById(R.id.wait_spinner);
        // The null check lets layouts without a wait_spinner view use this method without failing.
        if (spinner != null) {
            spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setConfirmOnBack(final boolean confirmOnBack)
    {
        this.confirmOnBack = confirmOnBack;
    }
    
    @Override
    public void onBackPressed()
    {
        if (confirmOnBack) {
            // The No button has no listener, so it only closes the alert and the wait dialog stays
            // open.
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.prov_cancel_login_dialog_title)
                    .setMessage(R.string.email_confirm_discard)
                    .setPositiveButton(R.string.button_yes, new ProvWaitDialogCancelListener(this))
                    .setNegativeButton(R.string.button_no, null)
                    .create().show();
        }
        else {
            closeWithoutConfirm();
        }
    }
    
    final void closeWithoutConfirm()
    {
        // Calls the Dialog implementation directly, so the confirming override is not run again
        // and no second alert opens.
        super.onBackPressed();
    }
}
