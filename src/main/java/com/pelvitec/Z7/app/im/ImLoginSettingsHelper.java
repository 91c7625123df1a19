package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.valrevio.Z7.R;

/**
 * Sign-in options of an IM login form (save password, sign in automatically, sign in
 * invisible). The check boxes live in the prov_login_im layouts; the callback hears their
 * changes.
 */
public class ImLoginSettingsHelper {

    private final CheckBox savePassword;
    private final CheckBox autoSignin;
    private final CheckBox invisible;

    public ImLoginSettingsHelper(Activity activity, boolean msnMode,
            CompoundButton.OnCheckedChangeListener callback) {
        savePassword = (CheckBox) activity.findViewById(R.id.checkbox_save_password);
        autoSignin = (CheckBox) activity.findViewById(R.id.checkbox_auto_sign_in);
        invisible = (CheckBox) activity.findViewById(R.id.checkbox_invisible_sign_in);
        // MSN accounts have no invisible sign-in.
        if (msnMode && invisible != null) {
            invisible.setChecked(false);
            invisible.setEnabled(false);
        }
        if (savePassword != null) {
            savePassword.setOnCheckedChangeListener(callback);
        }
        if (autoSignin != null) {
            autoSignin.setOnCheckedChangeListener(callback);
        }
    }

    public boolean isSavePasswordChecked() {
        return savePassword != null && savePassword.isChecked();
    }

    public boolean isAutoSigninChecked() {
        return autoSignin != null && autoSignin.isChecked();
    }

    public boolean isInvisibleChecked() {
        return invisible != null && invisible.isChecked();
    }

    /** Automatic sign-in needs a saved password, so the two boxes move together. */
    public void onOptionChanged(CompoundButton button, boolean isChecked) {
        if (button == savePassword && !isChecked && autoSignin != null) {
            autoSignin.setChecked(false);
        } else if (button == autoSignin && isChecked && savePassword != null) {
            savePassword.setChecked(true);
        }
    }
}
