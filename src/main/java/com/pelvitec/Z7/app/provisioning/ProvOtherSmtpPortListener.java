/*
 * Keeps the outgoing port matched to the SSL box. Checking it turns 25 into 465, and unchecking
 * turns 465 back into 25.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

class ProvOtherSmtpPortListener implements OnCheckedChangeListener
{
    final ProvOther owner;
    final EditText portField;
    
    ProvOtherSmtpPortListener(final ProvOther owner, final EditText portField)
    {
        this.owner = owner;
        this.portField = portField;
    }
    
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        // Any other port the user typed is left alone, so custom ports survive toggling.
        if (isChecked) {
            if ("25".equals((portField).getText().toString())) {
                (portField).setText("465");
            }
        }
        else {
            if ("465".equals((portField).getText().toString())) {
                (portField).setText("25");
            }
        }
    }
}
