/*
 * Congratulations screen shown after an account is provisioned. The message's "{0}" is replaced
 * with the provisioning title, the settings instructions are hidden for IM accounts or when a
 * resource flag is 0, and the MSN password note is shown only for non-IM MSN accounts. Next
 * returns RESULT_OK with the launching intent, and back does nothing.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrevio.Z7.R;

/**
 * Show post provisioning information
 */

public class ProvPost extends ProvActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prov_congratulations);

        String alertText = getText(R.string.congrats_page_lb_text).toString(); 
        alertText = alertText.replace("{0}", provisioningState.titleName);
        TextView text = (TextView)findViewById(R.id.text);
        text.setText(alertText);

        if (getIntent().getBooleanExtra("is_im", false)
                || getResources().getInteger(R.integer.client_show_post_provision_settings) == 0)
        {
            text = (TextView)findViewById(R.id.instructions);
            text.setVisibility(View.GONE);
        }

        // Display password info for msn
        if (!getIntent().getBooleanExtra("is_im", false) && getIntent().getBooleanExtra("msn", false))
        {
            // This view is checked for null in both branches, so a layout without it still works.
            text = (TextView)findViewById(R.id.msn_isp_save_password_on_device_instructions_text);
            if (text != null)
            {
                text.setVisibility(View.VISIBLE);
                String passwordText = stringResources.lookupPrefixedString("congrats_page_password_info", "msn");

                // When no prefixed string is found, the view keeps the layout's own text.
                if (passwordText != null)
                {
                    text.setText(passwordText);
                }
            }
        } else {
            text = (TextView)findViewById(R.id.msn_isp_save_password_on_device_instructions_text);
            if (text != null)
            {
                text.setVisibility(View.GONE);
            }
        }

        Button next = (Button)findViewById(R.id.next_button);
        next.setOnClickListener(new ProvPostClickListener(ProvPost.this));
    }

    /**
     * Hands the launching intent back unchanged as the result data.
     */
    final void runProgressTask()
    {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * Left empty so back is ignored, which leaves Next as the only way to leave this screen.
     */
    @Override
    public void onBackPressed()
    {
    }
}
