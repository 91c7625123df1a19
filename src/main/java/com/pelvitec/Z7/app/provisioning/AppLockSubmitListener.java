package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppLock;

/**
 * App lock set password submit button OnClickListener.
 */
class AppLockSubmitListener implements android.view.View.OnClickListener {
  final ProvAppLock lock;
  AppLockSubmitListener(ProvAppLock activity) {
    lock = activity;
  }

  @Override
  public void onClick(View view) {
    EditText passwordField = (EditText) lock.findViewById(R.id.password);
    EditText repeatField = (EditText) lock
        .findViewById(R.id.password_repeat);
    String pass1 = passwordField.getText().toString();
    String pass2 = repeatField.getText().toString();
    // Only when AppLock.setPassword accepts both entries does the activity return RESULT_OK
    // and finish. Otherwise it stays open.
    if (AppLock.setPassword(lock, pass1, pass2)) {
      lock.setResult(Activity.RESULT_OK);
      lock.finish();
    }
  }
}
