/*
 * Collects an e-mail address on the prov_eas layout. Its Next button is wired to
 * ProvEasNextClickListener, which reads the address through getEmail and moves on to the
 * credentials step.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.provisioning.ProvActivity;

/**
 * Screen activity to take the user's e-mail address.
 */
public class ProvEasActivity extends ProvActivity {
    /** The email field. */
    private EditText emailField;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prov_eas);
        // emailField is only set here, so getEmail must not be called before onCreate has run.
        emailField = (EditText) findViewById(R.id.email);
        Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new ProvEasNextClickListener(this));
    }
    
    public String getEmail() {
        return emailField.getText().toString();
    }
}
