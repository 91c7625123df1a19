/*
 * Shows a URL entry screen whose Next button uses a ProvOwaUrlClickListener. A successful reply
 * with what 99 opens ProvLogin in owa mode, carrying the original extras, the provider index and
 * the owaUrl field as "url". Failure replies are only logged with their id.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

public class ProvOWA extends ProvActivity {
	
	String owaUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prov_owa);
		
		EditText owaUrl = (EditText)findViewById(R.id.owa_url);

        if (owaUrl.getText() != null) {
            // Places the cursor at the end of any prefilled URL text.
            owaUrl.setSelection(owaUrl.getText().length());
        }

		Button next = (Button) findViewById(R.id.next_button);

        next.setOnClickListener(new ProvOwaUrlClickListener(this));
	}
	
	@Override
	protected void handleProvisioningMessage(Message msg) {
	    int result = msg.getData().getInt("result");
        // Any result other than 4 is logged with its id, and nothing else happens.
        if (result != 4) {

            int id = msg.getData().getInt("id");
            Z7Logger.finest("ProvOWA", "Failed status id :"+ id);
        }
        else {
            if (msg.what == 99) {

                Intent intent = new Intent(this, ProvLogin.class);
                intent.putExtras(getIntent());
                intent.putExtra("provider", getIntent().getIntExtra("provider", 0));        
                intent.putExtra("url", this.owaUrl);        
                intent.putExtra("owa", true);        
                // Request code 102 is used for the ProvLogin screen.
                startActivityForResult(intent, 102);

                stopProgress();
            }
        }
	}
	
}
