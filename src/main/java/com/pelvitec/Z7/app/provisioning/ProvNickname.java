/*
 * Settings step for a newly created account: a nickname, a past-days choice, a truncation size
 * and, when enabled, an autosync schedule. When the client_show_post_provision_settings integer is
 * 0, no form is shown: it posts a save with only the nickname and moves straight to
 * ProvSelectServices. Otherwise it inflates the form, preselects each spinner from integer
 * resource defaults, and gives the Next button a ProvNicknameClickListener. Saves run as a
 * ProvNicknameSaveTask posted to the activity's handler. A cancelled result from the next screen
 * closes this one only when the form is hidden.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.account.proxy.AccountRecord;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.NicknameField;
import com.pelvitec.Z7.shared.Z7Logger;

public class ProvNickname extends ProvActivity {
    
    NicknameField nicknameEditor;
    /**
     * Account id from the "account_id" extra. It stays 0 when the form is hidden, because onCreate
     * then never reads it.
     */
    int newAccountId = 0;
    String[] pastDaysValues;
    String[] truncateValues;
    Spinner pastDaysSpinner;
    Spinner truncateSpinner;
    Spinner syncSpinner;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isPostProvisionHidden()) {
            postAccountUpdate(getIntent().getStringExtra("nickname"), null, null, null, null);
            runProgressTask();
        } else {
        
        setContentView(R.layout.prov_nickname);
        Resources res = getResources();        
        newAccountId = getIntent().getIntExtra("account_id", 0);

        nicknameEditor = new NicknameField(this, (TextView) findViewById(R.id.nickname), newAccountId);
        String nickname = getIntent().getStringExtra("nickname");        
        boolean isMsn = getIntent().getBooleanExtra("msn", false);
        nicknameEditor.setNickname(nickname, isMsn);

        // Find settings to look for
        truncateValues = res.getStringArray(R.array.entryvalues_truncate_values);
        // Guest accounts get a different array of past-days values; a missing record uses the
        // standard array.
        AccountRecord accountRec = ClientAccountManager.findAccountRecord(newAccountId, this);
        if ((accountRec != null) && accountRec.isGuest()) {
            pastDaysValues = res.getStringArray(R.array.eas_entryvalues_truncate_days_values);
        } else {
            pastDaysValues = res.getStringArray(R.array.entryvalues_truncate_days_values);
        }

        // Set spinner values: Emails from the past (in days)
        pastDaysSpinner = (Spinner)findViewById(R.id.spinner_past);
        
        CharSequence[] daysEntries = AppUtility.formatDayLabels(this, pastDaysValues, false);

        ArrayAdapter<?> pastEntriesAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, daysEntries);
        pastEntriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pastDaysSpinner.setAdapter(pastEntriesAdapter);
        int defaultPastDays = res.getInteger(R.integer.settings_emails_from_past_days);
        // Defaults are matched against the numeric value arrays. For example, values {"1","3","7"}
        // with a default of 7 select position 2.
        int pastDaysPos = findPosition(pastDaysValues, defaultPastDays);
        Z7Logger.finest("ProvNickname", "Setting past days to entry pos " + pastDaysPos);
        pastDaysSpinner.setSelection(pastDaysPos);
        
        // Set spinner values: Truncate size (in kb)
        truncateSpinner = (Spinner)findViewById(R.id.spinner_truncate);        
        // Labels come from a separate text array while positions are matched in truncateValues, so
        // both arrays must list their entries in the same order.
        ArrayAdapter<CharSequence> truncateEntries = ArrayAdapter.createFromResource(this, R.array.entryvalues_truncate_text,
                android.R.layout.simple_spinner_item);
        truncateEntries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        truncateSpinner.setAdapter(truncateEntries);
        int defaultSize = res.getInteger(R.integer.settings_email_truncation_kb);
        int sizePos = findPosition(truncateValues, defaultSize);
        Z7Logger.finest("ProvNickname", "Setting size to entry pos " + sizePos);
        truncateSpinner.setSelection(sizePos);

        // Set spinner values: Synchronize
        syncSpinner = (Spinner)findViewById(R.id.spinner_synchronize);
        boolean bMode = getResources().getBoolean(R.bool.autosync_modes_enabled);
        if (bMode) {
            ArrayAdapter<?> syncEntries = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, AppUtility.getAutosyncEntries(this));
            syncEntries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            syncSpinner.setAdapter(syncEntries);
            // The first autosync entry is preselected.
            syncSpinner.setSelection(0);
        } else {
            findViewById(R.id.settings_synchronize_text).setVisibility(View.GONE);
            syncSpinner.setVisibility(View.GONE);

        }
        Button next = (Button) findViewById(R.id.next_button);
        next.setOnClickListener(new ProvNicknameClickListener(this));
        }
    }

    private int findPosition(String[] arrayOfValues, int compareValue) {
        for (int i = 0; i < arrayOfValues.length; i++) {
            // A non-numeric entry makes parseInt throw NumberFormatException.
            if (compareValue == Integer.parseInt(arrayOfValues[i])) {
                return i;
            }
        }
        // The fallback position is 3 when no value matches, so each value array needs at least
        // four entries for the fallback to be a valid position.
        return 3;
    }

    private boolean isPostProvisionHidden() {
        return (getResources().getInteger(R.integer.client_show_post_provision_settings) == 0);
    }

    protected void postAccountUpdate(String newName,
            Integer pastDaysPos,
            Integer truncateBodyKbPos,
            String antitheft,
            String syncSchedule) {     	
  
        // Arguments reach ProvNicknameSaveTask unchanged; the hidden path passes null for
        // everything except the name.
        ProvNicknameSaveTask saveTask = new ProvNicknameSaveTask(
                this, newName, pastDaysPos, truncateBodyKbPos, antitheft, syncSchedule); 

        // Posting to the handler runs the save later on that handler's thread instead of inside
        // this call.
        handler.post(saveTask);
    }

    /**
     * Start the service selection screen.
     */
    protected void runProgressTask() {

        // All extras, including account_id, are forwarded; the result comes back in
        // onActivityResult under request code 103.
        Intent intent = new Intent(getApplicationContext(), ProvSelectServices.class);
        intent.putExtras(getIntent());
        startActivityForResult(intent, 103);

    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {

        // When the form is hidden this activity has no screen of its own, so a cancel from the
        // next step is passed back up and this one closes.
        if (resultCode == RESULT_CANCELED && isPostProvisionHidden()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        super.onActivityResult(reqCode, resultCode, data);

    }
}
