/*
 * Rewrites the address field after a domain pick. Upgrade mode edits the user name field,
 * otherwise the email field. The text before "@" is kept, the chosen domain is appended, and the
 * old selection is restored.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.pelvitec.Z7.shared.Z7Logger;

/** Selection Listener added to the email domain selector. */
class EmailDomainSelectedListener implements AdapterView.OnItemSelectedListener {
  final ProvLogin login;

  EmailDomainSelectedListener(ProvLogin login) {
    this.login = login;
  }

  @Override
  public void onItemSelected(AdapterView lv, View v, int position, long id) {
    EditText et;

    if (login.provisioningState.isUpgradeMode()) {
      et = login.userNameField;
      login.hasUserNameField = true;
    } else {
      et = login.emailField;
      login.emailPrefilled = true;
      login.hasUserNameField = false;
    }
    String text = et.getText() == null ? "" : et.getText().toString();
    String domain = lv.getSelectedItem().toString();

    // The last entry is treated as a placeholder when it has no dot after its first character or
    // ends with a dot, so only "@" is appended.
    if ((position + 1 == lv.getCount()) && ((domain.indexOf(".") <= 0) || (domain.endsWith("."))))
      domain = "";

    if (text.contains("@"))
      text = text.substring(0, text.indexOf('@'));

    int end = et.getSelectionEnd();
    int start = et.getSelectionStart();
    Z7Logger.finest("ProvLogin","Selected item:" + lv.getSelectedItem() + " location:" + 
        start + "-" + end);
    et.setText(text + "@" + domain);
    // Clamps the saved selection to the new length, e.g. an end of 20 in a 12-character result
    // becomes 12, because setSelection rejects positions past the end.
    end = end > et.length() ? et.length() : end;
    start = start > et.length() ? et.length() : start;
    et.setSelection(start, end);
  }

  @Override
  public void onNothingSelected(AdapterView parent) {

  }
}
