/*
 * Keeps the incoming port matched to the SSL box and picks the port pair by protocol: POP switches
 * between 110 and 995, IMAP between 143 and 993.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

class ProvOtherSslPortListener implements OnCheckedChangeListener
{
    final ProvOther owner;
    final EditText portField;
    
    ProvOtherSslPortListener(final ProvOther owner, final EditText portField)
    {
        this.owner = owner;
        this.portField = portField;
    }
    
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        // Only a port equal to the opposite default is replaced. For example, IMAP with 143
        // becomes 993 on check, while 1143 stays 1143.
        if (isChecked) {
            // usePop comes from the stage 0 click, so the pair chosen depends on that click having
            // happened first.
            if ((owner.usePop == true) && "110".equals((portField).getText().toString())) {
                portField.setText("995");
            }
            else if ((owner.usePop != true) && "143".equals((portField).getText().toString())) {
                (portField).setText("993");
            }
        }
        else {
            if ((owner.usePop == true) && "995".equals((portField).getText().toString())) {
                (portField).setText("110");
            }
            else if ((owner.usePop != true) && "993".equals((portField).getText().toString())) {
                (portField).setText("143");
            }
        }
    }
}
