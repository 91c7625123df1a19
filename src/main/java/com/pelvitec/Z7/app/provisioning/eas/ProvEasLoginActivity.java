/*
 * Credentials screen for EAS. runProgressTask prefills e-mail, user name and server from the
 * stored ProvCredentials, and Next starts out enabled only when user name, password and server are
 * all non-empty. Next goes through ProvEasServerUrlClickListener, and getIspNames copies the
 * server text into serverUrl and calls submit. buildLoginBundle replaces the "email" entry with
 * the e-mail field's text.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.TextInputValidator;
import com.pelvitec.Z7.app.provisioning.ProvLogin;
import com.pelvitec.Z7.app.provisioning.ProvCredentials;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Screen activity to take user credentials.
 */
public class ProvEasLoginActivity extends ProvLogin {
    /** The EAS server edit text. */
    protected EditText serverField;
    
    /** The next button click listener. */
    private final View.OnClickListener serverUrlClickListener = new ProvEasServerUrlClickListener(this);
    
    /**
     * Returns the e-mail field's text, not any checkbox state; buildLoginBundle stores it as the
     * "email" value.
     */
    private String saveCheckboxState() {
        return emailField.getText().toString();
    }
    
    /**
     * Returns the text of the server field.
     * @return the entered server URL
     */
    public String defaultEmailDomains() {
        return serverField.getText().toString();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.prov_eas_creds;
    }
    
    @Override
    protected void runProgressTask() {
        super.runProgressTask();
        // serverField is looked up only after super.runProgressTask, so it stays null until this
        // line runs.
        serverField = (EditText) findViewById(R.id.server);
        final ProvCredentials provisioningData = provisioningState.getCredentials();
        emailField.setText(provisioningData.getEmail());
        userNameField.setText(provisioningData.getUserName());
        // Appends to the current text, so the domain follows any text the layout already holds.
        // With empty layout text and domain "example.com", the field reads "example.com".
        serverField.setText(serverField.getText() + provisioningData.getDomain());
        passwordField.requestFocus();
        emailPrefilled = true;
        // Sets the starting state from the prefilled values; TextInputValidator is then handed the
        // button and the same three fields.
        nextButton.setEnabled(
                (userNameField.getText().length() > 0) &&
                (passwordField.getText().length() > 0) &&
                (serverField.getText().length() > 0));
        
        TextInputValidator.attach(
                nextButton,
                new TextView[] {userNameField, passwordField, serverField});
    }
    
    @Override
    protected View.OnClickListener getNextClickListener() {
        return serverUrlClickListener;
    }
    
    @Override
    protected void attachKeyListener() {
        serverField.setOnKeyListener(passwordKeyListener);
    }
    
    @Override
    protected void handleProvisioningMessage(final android.os.Message msg) {
        // For what 99 with result 4, this re-registers callbacks and submits again through
        // getIspNames.
        if (msg.what == 99 && msg.getData().getInt("result") == 4) {
            super.registerCallbacks();
            getIspNames();
        }
        // super sees every message, including after the resubmit above.
        super.handleProvisioningMessage(msg);
    }
    
    @Override
    protected Bundle buildLoginBundle(
            final String username, final String password,
            final String email, final String connector) {
        final Bundle restoreAccount = super.buildLoginBundle(username, password, email, connector);
        // Put after super, so this value overwrites any "email" entry super already set.
        restoreAccount.putString("email", saveCheckboxState());
        return restoreAccount;
    }
    
    /**
     * Takes the server URL from the server field and submits the login.
     */
    protected void getIspNames() {
        serverUrl = defaultEmailDomains();
        submit();
    }
    
    @Override
    protected void onResume() {
        Z7Logger.finest("ProvLogin", "onResume");
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        Z7Logger.finest("ProvLogin", "onPause");
        super.onPause();
    }
}
