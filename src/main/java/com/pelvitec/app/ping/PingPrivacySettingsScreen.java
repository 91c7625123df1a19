/*
 * Lets a user with a provisioned Ping account pick two announcement options and then returns to
 * the home screen. onCreate wires the layout to an OutsideTouchHider and the Done button to a
 * PrivacySaveClickListener. That listener reads announceMeBox and announceFriendsBox when clicked,
 * so both must be assigned before any click. onResume closes the screen whenever no Ping chat
 * account exists.
 */
package com.pelvitec.app.ping;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;

public class PingPrivacySettingsScreen extends PingAppBaseActivity {
  private OutsideTouchHider outsideTouchHider;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.ping_privacy_settings_screen);
    LinearLayout layout = (LinearLayout) findViewById(R.id.ping_privacy_settings_screen_layout);
    outsideTouchHider = new OutsideTouchHider(this, layout);
    Button btn = (Button) findViewById(R.id.button_done);
    btn.setOnClickListener(doneListener);
    announceMeBox = (CheckBox) findViewById(R.id.checkbox_annouce_when_i_join);
    // Both boxes start checked every time the screen is created. No stored value is read here.
    announceMeBox.setChecked(true);
    announceFriendsBox = (CheckBox) findViewById(R.id.checkbox_annouce_when_my_friends_join);
    announceFriendsBox.setChecked(true);
    layout.setAnimation(AnimationUtils.loadAnimation(this,
        R.anim.fade_and_scale_in));
  }

  protected void onDestroy() {
    super.onDestroy();
  }

  protected void onPause() {
    super.onPause();
  }

  protected void onResume() {
    super.onResume();
    // Make sure we have a provisioned Ping account
    if (!PingUiCommons.hasPingChatAccount(this)) {
      // onResume runs on every return to the foreground, so the account check repeats and not only
      // at creation.
      finish();
    }

  }

  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean handled = outsideTouchHider.handleTouch(ev);

    // A tap outside the layout is consumed here and never reaches the buttons or checkboxes.
    if (handled)
      return true;
    else
      return super.dispatchTouchEvent(ev);
  }

  final void returnToHome() {
    Intent intent = new Intent();
    intent.setClass(this, PingHomeScreen.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    finish();
  }

  /**
   * Set while the object is constructed, before onCreate runs. The listener holds this activity
   * and reads the checkbox fields only when Done is clicked.
   */
  View.OnClickListener doneListener = new PrivacySaveClickListener(this);
  CheckBox announceMeBox;
  CheckBox announceFriendsBox;
}
