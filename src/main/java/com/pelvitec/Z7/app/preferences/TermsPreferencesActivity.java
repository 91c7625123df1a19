/*
 * Shows the terms of use text in the welcome layout with a custom title bar. Its single button
 * reads OK, and the button's listener is built with this activity.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;

/**
 * Provides an activity for terms of use.
 */
public class TermsPreferencesActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requested before setContentView below, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.prov_welcome);
        // The custom title layout can be set only after the content view exists.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.prov_title);
        AppUtility.setTitleBar(this, getString(R.string.email_client_name), R.drawable.brand);

        ((TextView) findViewById(R.id.body)).setText(R.string.license_page_pt_title);
        ((TextView) findViewById(R.id.body_sub)).setText(R.string.license_page_tb_text);
        
        Button button = (Button) findViewById(R.id.next_button);
        button.setText(R.string.button_ok);
        button.setOnClickListener(nextButtonListener);
    }

    //
    // Event Listeners
    //

    private View.OnClickListener nextButtonListener = new FinishClickListener(TermsPreferencesActivity.this);

}
