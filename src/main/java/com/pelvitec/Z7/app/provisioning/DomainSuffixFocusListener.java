/*
 * When an email field loses focus and its text has no "@", appends a domain chosen by the suffix
 * name.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.widget.EditText;

/**
 * Appends a domain suffix to the email address string.
 * 
 */
class DomainSuffixFocusListener implements View.OnFocusChangeListener {
  final ProvLogin login;

  final String domainSuffix;

  DomainSuffixFocusListener(ProvLogin login, String suffix) {
    this.login = login;
    this.domainSuffix = suffix;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (!hasFocus && (v instanceof EditText)) {
      EditText et = (EditText) v;
      String email = et.getText() == null ? "" : et.getText().toString();

      if (!email.contains("@")) {
        String domain = "";

        if (domainSuffix.equals("yahoo"))
          domain = "@yahoo.com";
        else if (domainSuffix.equals("gmail"))
          domain = "@gmail.com";
        et.setText(email + domain);
      }
    }
  }
}
