/*
 * Reads the OWA URL from its field and lowercases it. If it lacks the expected prefix, an
 * invalid-URL error bundle goes straight to the activity's handleMessage. Otherwise progress
 * starts and the URL is handed to the syncer's setPassword.
 */
package com.pelvitec.Z7.app.provisioning;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;

class ProvOwaUrlClickListener implements OnClickListener
{
    final ProvOWA owa;
    
    ProvOwaUrlClickListener(final ProvOWA owa)
    {
        this.owa = owa;
    }
    
    /**
     * Implements the OnClickListener callback
     */
    @Override
    public void onClick(final View v)
    {
        final EditText urlField = (EditText) owa.findViewById(R.id.owa_url);
        
        if (urlField.getText() != null) {
            // The whole URL is lowercased, path included.
            owa.owaUrl = urlField.getText().toString().toLowerCase();
            Z7Logger.finest("ProvOWA", "Url: " + owa.owaUrl);
            // Only a prefix test, so both http and https pass, as does any text that begins with
            // http.
            if (!owa.owaUrl.startsWith("http")) {
                final Bundle b = new Bundle();
                final int key = ErrorCode.INVALID_URL.hashCode();
                b.putString("subject", owa.stringResources.getErrorTitle(key));
                b.putString("message", owa.stringResources.getErrorText(key));
                final Message msg = new Message();
                msg.setData(b);
                // The message is handled at once by calling handleMessage directly, not by posting
                // it to a queue.
                owa.handleMessage(msg);
            }
            else {
                owa.startProgress(null);
                owa.accountManager.getSyncer().setPassword(owa.owaUrl);
            }
        }
    }
}
