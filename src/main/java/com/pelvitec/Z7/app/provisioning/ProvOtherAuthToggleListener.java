/*
 * Ties a check box to a user/password field pair. Checking it copies the username and password
 * stored in the owner's params into the fields. Unchecking clears both fields so separate values
 * can be typed.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

class ProvOtherAuthToggleListener implements OnCheckedChangeListener
{
    final ProvOther owner;
    final EditText userField;
    final EditText passField;
    
    ProvOtherAuthToggleListener(final ProvOther owner, final EditText userField, final EditText passField)
    {
        this.owner = owner;
        this.userField = userField;
        this.passField = passField;
    }
    
    /**
     * Implements the OnCheckedChangeListener callback
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        if (isChecked) {
            userField.setText(owner.params.getString("username"));
            passField.setText(owner.params.getString("password"));
        }
        else {
            userField.setText("");
            passField.setText("");
        }
        // The fields are editable only while the box is unchecked, so copied values cannot be
        // altered in place.
        userField.setEnabled(!isChecked);
        passField.setEnabled(!isChecked);
    }
}
