/*
 * Asks for the device's phone number before connector selection. onCreate fills the field from the
 * TelephonyManager line number, falling back to the "msisdn" value saved in global preferences,
 * and a resource flag can lock the field when a number was found. runProgressTask saves the
 * entered number and starts ProvConnectorsList.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.TextInputValidator;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

public class ProvPhone extends ProvActivity
{

    /**
     * Read by runProgressTask, which does nothing while it is empty.
     */
    EditText phoneField;
    TextView userNameTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prov_phone);

        phoneField = (EditText)findViewById(R.id.phone_number);
        phoneField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneField.setOnEditorActionListener(new ProvPhoneEditorActionListener(ProvPhone.this));

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String msisdn = tm.getLine1Number();

        String prevMsisdn = PreferencesProvider.forGlobal(this).getString("msisdn", "");

        Z7Logger.finest("ProvPhone", "MSISDN from TelephonyManager:"+msisdn+" prevMsisdn:"+prevMsisdn);

        // The preference value is used only when the telephony number is null or empty; for
        // example an empty line number with a saved "5551234" shows "5551234".
        msisdn = TextUtils.isEmpty(msisdn) ? prevMsisdn : msisdn;

        phoneField.setText(msisdn);

        Button next = (Button)findViewById(R.id.next_button);
        // Next starts enabled only when a number was prefilled, and TextInputValidator is attached
        // to it for the phone field.
        next.setEnabled(!TextUtils.isEmpty(msisdn));
        TextInputValidator.attach(next, new TextView[]{phoneField});

        next.setOnClickListener(new ProvPhoneClickListener(ProvPhone.this));

        // A resource value of 0 forbids manual entry; with a number available the field is then
        // made read-only and unfocusable, Next is enabled, and the label changes to the "number
        // found" text.
        int allowManualEntry = getResources().getInteger(R.integer.enter_number_page_vr_allow_mobile_edit);
        boolean isManualEntryAllowed = (allowManualEntry != 0);
        boolean isPhoneNumberAvailable = (phoneField.getText() != null && phoneField.getText().toString().length() > 0);

        if (!isManualEntryAllowed && isPhoneNumberAvailable)
        {
            next.setEnabled(true);
            phoneField.setEnabled(false);
            phoneField.setFocusableInTouchMode(false);
            phoneField.setFocusable(false);

            userNameTitle = (TextView)findViewById(R.id.user_name_title);
            userNameTitle.setText(R.string.enter_number_page_lb_mobile_number_found_label);
        }

        updateTitleBar("", null, 2);
    }
    
	/**
	 * Returns without doing anything on an empty field; otherwise it stores the number and
	 * launches the connector list with the original extras, "isFirst" true and the provisioning
	 * id, using request code 102.
	 */
	protected void runProgressTask()
    {
        if ((phoneField.getText() == null) || (phoneField.getText().toString().length() == 0))
        {
            return;
        }
        String phone = phoneField.getText().toString();
        saveNumber(phone);

        Intent i = new Intent(getApplicationContext(), ProvConnectorsList.class);
        i.putExtras(getIntent());
        i.putExtra("isFirst", true);
        i.putExtra("prov_id", provisioningState.getId());

        startActivityForResult(i, 102);
    }

    private void saveNumber(String msisdn)
    {
        // commit() writes synchronously, so the number is already stored before the next activity
        // starts, and a later onCreate can use it as its fallback.
        PreferencesProvider.forGlobal(this).edit().putString("msisdn", msisdn).commit();
    }
}
