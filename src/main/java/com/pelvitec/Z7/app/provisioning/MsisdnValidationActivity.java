/*
 * Shows a waiting screen and then, at once, the validation-failed dialog, whose two buttons end
 * this activity with a result for its caller. onTryAgainPressed refreshes the syncer and returns
 * RESULT_OK, and onCancelPressed returns RESULT_CANCELED. ProvConnectorsList starts this screen
 * with request 207, reloads connectors on RESULT_OK and finishes on any other result.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.shared.Z7Logger;

public class MsisdnValidationActivity extends Z7AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Any nonzero value of the resource integer selects the powered-by layout. Both layouts
        // must contain the body TextView that is set just below.
        if (getResources().getInteger(R.integer.show_powered_by_seven) != 0) {
            setContentView(R.layout.prov_wait_poweredbyseven);
        } else {
            setContentView(R.layout.prov_wait);
        }
        ((TextView) findViewById(R.id.body)).setText(R.string.validating_phone_number);
        showDialog(10);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        
            // validation failed dialog
            case 10:
                return createValidationFailedDialog();
        
            default:
                return super.onCreateDialog(id);
        }
    }
    
    private AlertDialog createValidationFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.validating_phone_number_failed);
        // Back cannot dismiss this dialog, so the user must press one of the two buttons, and each
        // button ends the activity with a result.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_tryagain, new MsisdnValidationClickListener(this));
        builder.setNegativeButton(R.string.button_cancel, new ProvMsisdnConfirmListener(this));
        return builder.create();
    }
    
    final void onTryAgainPressed() {
        Z7Logger.info("MsisdnValidationActivity", "tryAgainPressed");
        // The refresh is started before RESULT_OK is set, so it is already under way when the
        // caller reacts to the result.
        accountManager.getSyncer().refresh();
        setResult(RESULT_OK);
        finish();
    }
    
    final void onCancelPressed() {
        Z7Logger.info("MsisdnValidationActivity", "cancelPressed");
        setResult(RESULT_CANCELED);
        finish();
    }

}
