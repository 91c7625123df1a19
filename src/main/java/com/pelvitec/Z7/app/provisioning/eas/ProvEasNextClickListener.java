/*
 * Handles Next on the e-mail screen. It checks that the address is non-empty and valid, then
 * splits it at the '@' into user name and domain. It stores these, with the full address, as new
 * ProvCredentials on the activity's provisioning state and starts the next screen for a result.
 * Both failure cases log a SEVERE message and show the same toast.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.provisioning.ProvCredentials;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * Pressing 'Next' on enter e-mail prompt activity.
 */
class ProvEasNextClickListener implements View.OnClickListener {
    
    final ProvEasActivity activity;
    
    ProvEasNextClickListener(final ProvEasActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(final View v) {
        final String email = activity.getEmail();
        if (email != null && email.length() > 0) {
            // Validation uses the lower-cased text, but the address is stored and split as typed.
            if (AppUtility.isValidEmail(email.toLowerCase())) {
                int index = email.indexOf('@');
                String username = email.substring(0, index);
                String serverUrl = email.substring(index + 1, email.length());
                
                ProvCredentials provisioningData = new ProvCredentials();
                provisioningData.setEmail(email);
                provisioningData.setDomain(serverUrl);
                provisioningData.setUserName(username);
                activity.provisioningState.setCredentials(provisioningData);
                
                final Intent intent = new Intent(activity,
                        activity.resolveNextActivity(R.string.prov_eas_activity_next,
                        		ProvEasLoginActivity.class));
                // Copies the current intent's extras so the next screen gets the same launch data;
                // 102 is the request code for the result.
                intent.putExtras(activity.getIntent());
                activity.startActivityForResult(intent, 102);
            } else {
                reportError("Email is not invalid");
            }
        } else {
            reportError("Email is empty");
        }
    }
    
    /**
     * Processes error reports.
     *
     * @param text the text
     */
    private void reportError(final String text) {
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "ProvEAS", text);
        }
        // The toast text is the same for both failure cases; the passed text only reaches the log.
        Toast.makeText(activity, R.string.error_invalid_email, Toast.LENGTH_LONG).show();
    }
}
