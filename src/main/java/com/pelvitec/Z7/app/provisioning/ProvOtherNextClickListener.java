/*
 * Drives the manual POP/IMAP setup wizard kept in ProvOther, where the owner's stage counter
 * decides what a Next click does. Stage 0 records the protocol from the clicked view. Stage 1
 * stores the incoming server fields into the shared params bundle. Stage 2 stores the outgoing
 * server fields and any separate credentials. Stage 3 submits a copy of that bundle to the syncer
 * with a ProvOtherResultCallback. Below stage 3 the counter advances and the owner's progress task
 * runs again; stage 3 stays put, and the callback handles the outcome.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.Z7Base;
import com.pelvitec.Z7.shared.Z7Logger;

class ProvOtherNextClickListener implements OnClickListener
{
    final ProvOther owner;
    
    ProvOtherNextClickListener(final ProvOther owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onClick(final View v)
    {
        Z7Logger.fine(ProvOther.logTag, "onClickNext() " + owner.stage);
        try {
            EditText focusTarget;
            // Stays null in stages 0 and 3, so the keyboard is hidden only after stages 1 and 2.
            focusTarget = null;
            // First step - track ISP type, set visibility for subsequent layouts
            if (owner.stage == 0) {
                // The clicked view carries the choice: the pop button selects POP, and any other
                // view selects IMAP.
                owner.usePop = v.getId() == R.id.pop;
                // isp_type is 2 when POP was chosen and 3 otherwise; it travels in the params
                // submitted at stage 3.
                owner.params.putInt("isp_type", owner.usePop ? 2 : 3);
                owner.updateServerNames(owner.usePop);
            }
            // capture screen data if changing stages
            else if (owner.stage == 1) {
                focusTarget = (EditText) owner.findViewById(R.id.server);
                final EditText portField = (EditText) owner.findViewById(R.id.port);
                final CheckBox sslflag = (CheckBox) owner.findViewById(R.id.check1);
                // Each Z7Base constant plus "" gives its string form as the Bundle key; values are
                // stored as raw text, and the port is not parsed here.
                owner.params.putString(Z7Base.INCOMING_SERVER + "", focusTarget.getText().toString());
                owner.params.putString(Z7Base.INCOMING_PORT + "", portField.getText().toString());
                owner.params.putBoolean(Z7Base.INCOMING_SSL + "", sslflag.isChecked());
                // only capture authType if inbound flow is IMAP
                if (!owner.usePop) {
                    final CheckBox authType = (CheckBox) owner.findViewById(R.id.check2);
                    owner.params.putBoolean(Z7Base.INCOMING_AUTH_TYPE + "", authType.isChecked());
                }
            }
            else if (owner.stage == 2) {
                focusTarget = (EditText) owner.findViewById(R.id.server);
                final EditText portField = (EditText) owner.findViewById(R.id.port);
                final CheckBox sslflag = (CheckBox) owner.findViewById(R.id.check1);
                final CheckBox authType = (CheckBox) owner.findViewById(R.id.check2);
                // Reads the same view ids as stage 1 but stores them under the outgoing keys.
                owner.params.putString(Z7Base.OUTGOING_SERVER + "", focusTarget.getText().toString());
                owner.params.putString(Z7Base.OUTGOING_PORT + "", portField.getText().toString());
                owner.params.putBoolean(Z7Base.OUTGOING_SSL + "", sslflag.isChecked());
                owner.params.putBoolean(Z7Base.OUTGOING_AUTH + "", authType.isChecked());
                
                // if authentication needs to be passed to the server, ask
                // whether to use same settings of incoming server or no.
                if (authType.isChecked()) {
                    final CheckBox same = (CheckBox) owner.findViewById(R.id.check3);
                    // useSameSettings is only updated while authentication is checked; otherwise
                    // it keeps whatever value it had before.
                    owner.useSameSettings = same.isChecked();
                    // no asked for creating separate credentials for SMTP server
                    if (!owner.useSameSettings) {
                        final EditText userText = (EditText) owner.findViewById(R.id.username);
                        final EditText passText = (EditText) owner.findViewById(R.id.password);
                        // Entered values replace any earlier outgoing username/password, while
                        // choosing same settings leaves earlier stored values in params untouched.
                        owner.params.putString(Z7Base.OUTGOING_USERNAME + "", userText.getText().toString());
                        owner.params.putString(Z7Base.OUTGOING_PASSWORD + "", passText.getText().toString());
                    }
                }
            }
            
            else if (owner.stage == 3) {
                
                // The callback holds this listener to reach the owner activity later, and the
                // submitted Bundle is a copy of params, so later edits to params do not change the
                // request.
                final ProvOtherResultCallback progressCallback = new ProvOtherResultCallback(this);
                
                // submit the collected settings
                owner.accountManager.getSyncer().addAccount(new Bundle(owner.params), progressCallback);
            }
            // Stage 3 never advances here, so another click at stage 3 submits again.
            if (owner.stage < 3) {
                if (focusTarget != null) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) owner
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard opened for the server field before the next page
                    // appears.
                    inputMethodManager.hideSoftInputFromWindow(focusTarget.getWindowToken(), 0);
                }
                
                // advance to next page
                owner.stage++;
                // Incremented before runProgressTask, so the task sees the new stage; for example,
                // a click at stage 1 leaves stage 2.
                owner.runProgressTask();
            }
        }
        catch (final Exception e) {
            // Any exception, such as a failed cast or a missing view, is only logged. If it is
            // thrown before the increment, the stage stays where it was.
            Z7Logger.severe(ProvOther.logTag, "onClickNext()", e);
        }
    }
}
