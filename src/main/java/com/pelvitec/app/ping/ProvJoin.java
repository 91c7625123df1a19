package com.pelvitec.app.ping;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.account.proxy.ServiceApi;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contact.EnabledServices;
import com.pelvitec.Z7.shared.PingCallbackCode;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * This activity is shown while no Ping account exists in order to provision
 * one. Once the account is created, the privacy settings will be shown.
 */
public class ProvJoin extends PingAppBaseActivity {
  private static final String LOG_TAG = "ProvJoin";

  /** Possible pending actions when provisioning Ping or validating the MSISDN */
  private static final int NONE = 0;
  /**
   * These values are stored in pendingAction while a timeout is scheduled. cancelPendingTimeout
   * puts it back to NONE.
   */
  private static final int PROV_PING = 2;
  private static final int VALIDATE_MSISDN = 1;

  int pendingAction = NONE;

  private OutsideTouchHider outsideTouchHider;

  private JoinCallbackHandler joinCallback;

  boolean connected = false;
  ProgressBar progressBar;

  private TextView titleView;

  private Button joinButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Registered before anything else so the account-created event reaches onInit. It is
    // unregistered in onDestroy.
    joinCallback = new JoinCallbackHandler(this, handler);
    clientApp.registerListener(joinCallback);

    // Register to receive MSISDN validation status from the PING Service
    registerReceiver(msisdnReceiver, new IntentFilter(
        "com.valrevio.Z7.MSISDN_VALIDATION_STATE"));

    // With an account already provisioned this goes straight home and never inflates the join
    // layout, so the view fields stay null.
    if (PingUiCommons.hasPingChatAccount(getApplicationContext())) {
      openHome();
    } else {
      setContentView(R.layout.ping_join);
      // Make sure we're clean
      PingUiCommons.clearPingPreferences(getApplicationContext());
      EnabledServices.clearCache();
      LinearLayout layout = (LinearLayout) findViewById(R.id.main_screen_layout);
      outsideTouchHider = new OutsideTouchHider(this, layout);

      titleView = ((TextView) findViewById(R.id.ping_prov_title));
      // The title starts at 20dip. showStatus shrinks it to 14 and showWelcomeState restores 20.
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
      progressBar = (ProgressBar) findViewById(R.id.prov_progress_bar);
      joinButton = ((Button) findViewById(R.id.join_button));
      joinButton.setOnClickListener(new JoinClickListener(this));
      addHotButtonsPage();
    }
  }

  @Override
  public void onDestroy() {
    clientApp.unregisterListener(joinCallback);
    unregisterReceiver(msisdnReceiver);
    cancelPendingTimeout();
    super.onDestroy();
  }

  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean handled = outsideTouchHider.handleTouch(ev);

    if (handled)
      return true;
    else
      return super.dispatchTouchEvent(ev);
  }

  /**
   * Checks the Ping service status first: - Display an error when the service
   * has not been bound - If the phone is offline, display the corresponding
   * error - If we're online, provision with a saved or the line number,
   * validate the MSISDN, or ask the user for a number
   */
  final void startJoin() {
    // Any exception from getNetworkStatus is taken to mean the service is not bound. Both failure
    // paths show a dialog and stop the join.
    try {
      connected = clientApp.isNetworkAvailable();
      if (!connected) {
        showErrorDialog(R.string.err_txt_ping_no_connection);
        return;
      }
    } catch (Exception e) {
      // The service has not been bound.
      Z7Logger.severe(LOG_TAG, "getNetworkStatus", e);
      showErrorDialog(R.string.error_service_not_bound);
      return;
    }

    // A saved MSISDN takes priority over validation and the line number. The empty default means
    // none is saved.
    String msisdnPref = PreferencesProvider.forGlobal(this).getString(
        "msisdn", "");

    Z7Logger.finest(LOG_TAG, " SavedMSISDN:" + msisdnPref);

    if (msisdnPref != null && msisdnPref.length() > 0) {
      provisionWithNumber(msisdnPref);
    } else {
      // A non-empty validation protocol string marks carrier support for MSISDN validation.
      // Otherwise the line number or a typed number is used.
      ServiceApi util = pingManager.getSyncer();

      // First, we try to validate the MSISDN if our carrier supports it.
      if (!TextUtils.isEmpty(getResources()
          .getString(R.string.general_msisdn_validation_protocol))) {
        // This carrier supports msisdn validation
        showStatus(R.string.msg_join_ping_validating);
        // Start up to 2 minutes an MSISDN validation transaction
        scheduleTimeout(VALIDATE_MSISDN, 120000);
        util.stop();
      } else {
        // Try to provision with the phone number. If the user has not entered
        // one before, we use the phone's line number, if available or display
        // a dialog to let the user enter a number manually.
        if (!this.isFinishing()) {
          // Reached only while the activity is not finishing, so no number is read and no dialog
          // is opened on a closing screen.
          String lineNumber = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
              .getLine1Number();
          Z7Logger.finest(LOG_TAG, "Line1Number:" + lineNumber);
          // A null or empty line number falls back to manual entry with an empty, editable field.
          if (lineNumber != null && lineNumber.length() > 0) {
            provisionWithNumber(lineNumber);
          } else {
            promptForPhoneNumber(null);
          }
        }
      }
    }
  }

  /**
   * Starts provisioning with the Ping service. The accountName parameter is the
   * phone number we use for provisioning.
   * 
   * @param accountName
   */
  void provisionWithNumber(String accountName) {
    Z7Logger.info(LOG_TAG, "Provision PING with phone number " + accountName);

    showStatus(R.string.msg_join_ping_registering);

    // Normalize the phone number
    String normalized = AddressBookUtils.normalizePhoneNumber(
        getApplicationContext(), accountName, accountName).number;

    // Store phone number
    PingUiCommons.setRegisteredPhone(getApplicationContext(), normalized);
    // Any account already named with this normalized number is deleted before provisioning again.
    pingManager.getSyncer().deleteAccountByName(normalized);

    Intent provInt = new Intent("com.valrevio.Z7.service.Z7SERVICE");
    // A service intent must name its package.
    provInt.setPackage(getPackageName());
    provInt.putExtra("ping_package_name",
        getPackageName());
    provInt.putExtra("ping_provision_payload", "");
    provInt.putExtra("ping_provision_phone_number",
        normalized);
    // Provision Ping in the background
    startService(provInt);

    // Up to 4 minutes timeout for the Ping provisioning itself
    scheduleTimeout(PROV_PING, 240000);
  }

  private void openHome() {
    Intent intent = new Intent();
    intent.setClass(this, PingHomeScreen.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    finish();
  }

  /**
   * Unlike openHome, this stays in the current task. Finishing means Back does not return to the
   * join screen.
   */
  private void openPrivacySettings() {
    Intent intent = new Intent(getApplicationContext(),
        PingPrivacySettingsScreen.class);
    startActivity(intent);
    finish();
  }

  /**
   * The busy state hides and disables the join button so a second join cannot start while one is
   * in progress.
   */
  void showStatus(int messageId) {
    titleView.setText(messageId);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    titleView.setTypeface(Typeface.DEFAULT);
    joinButton.setEnabled(false);
    joinButton.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
  }

  private void showWelcomeState() {
    titleView.setText(R.string.title_welcome_to_ping);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);
    progressBar.setVisibility(View.GONE);
    joinButton.setEnabled(true);
    joinButton.setVisibility(View.VISIBLE);
  }

  /**
   * A non-empty number is shown read-only, so the user can only confirm or cancel it. A null or
   * empty number gives an editable field.
   */
  void promptForPhoneNumber(String number) {
    EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_PHONE);
    input.setText(number);
    if (input.getText() != null && input.getText().toString().length() > 0) {
      input.setEnabled(false);
      input.setFocusableInTouchMode(false);
      input.setFocusable(false);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.text_join);
    builder.setMessage(R.string.text_enter_phone);
    builder.setView(input);
    builder.setPositiveButton(R.string.button_ok_text,
        new MsisdnInputDialogListener(this, input));
    builder.setNegativeButton(R.string.button_cancel_text,
        new JoinFinishDialogListener(this));
    builder.show();
  }

  /**
   * This method checks if any client applications are configured for push and
   * if so registers the "HotButtons" client in Ping.
   */
  private void addHotButtonsPage() {
    if (PingUiCommons.isPushApplicationsConfigured(this)) {
      pingManager.getFetcher().notifyStatusExtended("HotButtons",
          PingUiCommons.getRegisteredPhone(getApplicationContext()), "", "", "");
    }
  }

  /**
   * Only the account-created event is handled, and codes that map to null are ignored. Result 4
   * opens privacy settings and result 5 returns to the welcome state with an error. Any other
   * result only cancels the timeout.
   */
  @Override
  protected void onInit(Bundle data) {
    int id = data.getInt("event-id");
    PingCallbackCode code = PingCallbackCode.fromCode(id);
    if (code != null) {
      switch (code) {
      case PING_CALLBACK_ACCOUNT_CREATED:
        // Provisioning process is finished, cancel any timeout
        cancelPendingTimeout();
        int result = data.getInt("result");
        if (result == 4) {
          if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, LOG_TAG, "Ping Chat Account Created");

          openPrivacySettings();

        } else if (result == 5) {
          int errorCode = data.getInt("err_code");
          if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, LOG_TAG, "Ping Chat Account Not Created"
                + ". ErrorCode: " + errorCode);

          // The PING account was not provisioned. Notify the user, and go back in the "welcome-to-ping" mode
          showWelcomeState();
          showErrorDialog(R.string.err_txt_join_ping_generic);
        }
        
        break;
      }
    }
  }

  /**
   * A single instance is used so removeCallbacks in cancelPendingTimeout removes exactly what
   * scheduleTimeout posted.
   */
  private final Runnable timeoutRunnable = new JoinValidationRunnable(this);

  /**
   * No dialog is built once the activity is finishing.
   */
  private void showErrorDialog(int messageId) {
    if (!this.isFinishing()) {
      new AlertDialog.Builder(this)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(R.string.general_error_text).setMessage(messageId)
          .setCancelable(true)
          .setPositiveButton(R.string.button_ok_text, new JoinCancelDialogListener(this)).show();
    }
  }

  /**
   * This method tells the user that the PING service has not responded in the
   * timeout delay.
   */
  final void showJoinTimeoutDialog() {
    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.err_title_join_timeout)
        .setMessage(R.string.err_txt_join_timeout).setCancelable(true)
        .setPositiveButton(R.string.button_ok_text, new JoinExitDialogListener(this)).show();
  }

  /**
   * Called on account creation and in onDestroy, so the timeout never fires after either.
   */
  final void cancelPendingTimeout() {
    pendingAction = NONE;
    handler.removeCallbacks(timeoutRunnable);
  }

  private void scheduleTimeout(int action, long delay) {
    pendingAction = action;
    handler.postDelayed(timeoutRunnable, delay);
  }

  private BroadcastReceiver msisdnReceiver = new MsisdnValidationReceiver(this);
}
