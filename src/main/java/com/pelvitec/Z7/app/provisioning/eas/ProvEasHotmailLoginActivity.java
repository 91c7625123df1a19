/*
 * Reuses the EAS credentials screen but fills the user name with the stored e-mail and takes the
 * server URL from the eas_server_url resource. It also hides the server field, its title and the
 * footnote. Next submits straight through ProvEasHotmailSubmitListener, which calls getIspNames
 * without the "http" prefix check.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.view.View;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.provisioning.ProvCredentials;

/**
 * Screen activity to take user credentials.
 */
public class ProvEasHotmailLoginActivity extends ProvEasLoginActivity {
    @Override
    protected void runProgressTask() {
        super.runProgressTask();
        final ProvCredentials provisioningData = provisioningState.getCredentials();
        userNameField.setText(provisioningData.getEmail());
        final String serverUrl = getResources().getString(R.string.eas_server_url);
        // An empty resource value leaves whatever super.runProgressTask put in the server field,
        // which is the stored domain appended to the layout text.
        if (serverUrl != null && serverUrl.length() > 0) {
            serverField.setText(serverUrl);
        }
        serverField.setVisibility(View.GONE);
        final TextView title = (TextView) findViewById(R.id.server_title); 
        title.setVisibility(View.GONE);
        final TextView footnote = (TextView) findViewById(R.id.footnote);
        footnote.setVisibility(View.GONE);
        final TextView desc = (TextView) findViewById(R.id.desc);
        desc.setText(getResources().getString(R.string.owa_creds_page_info));
    }
    
    @Override
    protected View.OnClickListener getNextClickListener() {
        return new ProvEasHotmailSubmitListener(this);
    }
    
}
