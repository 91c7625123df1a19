/*
 * Shows or hides the outgoing-credentials layout as its check box changes. When shown, it fills
 * the username and password fields from the owner's params, preferring stored outgoing values over
 * incoming ones.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.Z7Base;

class ProvOtherCredentialsToggleListener implements OnCheckedChangeListener
{
    final ProvOther owner;
    final LinearLayout layout;
    
    ProvOtherCredentialsToggleListener(final ProvOther owner, final LinearLayout layout)
    {
        this.owner = owner;
        this.layout = layout;
    }
    
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        // GONE rather than INVISIBLE, so the hidden credentials take no layout space.
        layout.setVisibility((isChecked ? View.VISIBLE : View.GONE));
        // Hiding leaves the field contents as they are, and nothing is written back to params
        // here.
        if (isChecked) {
            final EditText userText = (EditText) owner.findViewById(R.id.username);
            final EditText passText = (EditText) owner.findViewById(R.id.password);
            final String userName = owner.params.getString(Z7Base.OUTGOING_USERNAME + "");
            // fall back to the incoming credentials while no separate user name is stored
            userText.setText((userName.length() == 0) ? owner.params.getString("username") : owner.params
                    .getString(Z7Base.OUTGOING_USERNAME + ""));
            // The password choice is also decided by the outgoing user name, not the outgoing
            // password. For example, an empty stored outgoing user name shows the incoming
            // password even if an outgoing password is stored.
            passText.setText((userName.length() == 0) ? owner.params.getString("password") : owner.params
                    .getString(Z7Base.OUTGOING_PASSWORD + ""));
        }
    }
}
