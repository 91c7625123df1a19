package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Activity that drives the provisioning flow: welcome or connectors screen,
 * nickname and app lock.
 * 
 */
public class Provisioning extends Activity {

  // The state object for this scope
  private ProvisioningState scope;

  private boolean appLockShown = false;

  private Intent resultIntent;

  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    int scopeFilter;
    // The default is written back into the intent so that later putExtras(getIntent()) calls
    // forward it.
    if (!getIntent().hasExtra("filter")) {
      Z7Logger.warning("Provisioning","no scope filter defined, use email by default.");
      scopeFilter = 1;
      getIntent().putExtra("filter", scopeFilter);
    }
    scopeFilter = getIntent().getIntExtra("filter", 1);
    // A launch through the add-account action always skips the welcome screen.
    boolean hasLauncheFromAccount = "com.valrevio.Z7.action.ADD_ACCOUNT"
        .equals(getIntent().getAction());

    Z7Logger.info("Provisioning", "onCreate, scope=" + scopeFilter + ", launchedFromAccountManager=" + hasLauncheFromAccount);
    // Create provisioning scope object
    scope = ProvisioningState.create(scopeFilter);
    launchNextStep(!hasLauncheFromAccount && needsSetupWelcome());
  }

  /**
   * Check which is the next step in the provisioning flow We don't go through all the
   * provisioning activities in order: this controller just check which one is the first
   * activity the user needs to pass through
   */
  private void launchNextStep(boolean isFirst) {
    // Open next screen
    Class<?> nextClass = isFirst ? ProvWelcome.class : 
        getResources().getInteger(R.integer.fetch_connectors_list) == 0 ? ProvPredefinedConnectorsList.class : ProvConnectorsList.class;
    Intent nextIntent = new Intent(getApplicationContext(), nextClass);
        nextIntent.setClass(getApplicationContext(), nextClass);
        nextIntent.putExtras(getIntent());
        // Apply a scope ID for the nextScreen class
        nextIntent.putExtra("prov_id", scope.getId());
        startActivityForResult(nextIntent, 102);
  }

  /**
   * Check if we need to show setup welcome screen It will be shown if the device has no
   * accounts
   * 
   * @return true if welcome screen needs to be show otherwise false
   */
  private boolean needsSetupWelcome() {
    // don't show the welcome in case is upgrade mode
    // Upgrade mode never shows the welcome screen. Otherwise it is shown only when no account
    // exists yet.
    return scope.isUpgradeMode() ? false : 
      !AppUtility.hasAccounts(getApplicationContext());
  }

  /**
   * Checks whether the current provisioning flow needs account details or not.
   * 
   * @return true, in non-upgrade mode, false otherwise
   */
  private boolean requiresAccountDetails() {
    return !scope.isUpgradeMode();
  }

  /**
   * Starts the nickname screen
   */
  private void startNicknameActivity() {
    Intent i = new Intent(getApplicationContext(), ProvNickname.class);
    i.putExtras(resultIntent);
    startActivityForResult(i, 103);

  }

  private void finishProvisioning() {
    Z7Logger.info("Provisioning", "finishProvisioning");
    // appLockShown limits the app-lock screen to one showing. Its result (104) calls back in here
    // and takes the else branch.
    if (!appLockShown && 
        AppLock.isPasswordSetupRequired((Context) this)) {
      appLockShown = true;
      Intent i = new Intent(this, ProvAppLock.class);
      i.putExtras(resultIntent);
      i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      startActivityForResult(i, 104);
    } else {
      if (getIntent().getBooleanExtra("prov_go_to_inbox", false)) {
        Z7Logger.info("Provisioning","Launching to inbox after provisioning");
        int account_id = resultIntent.getIntExtra("account_id", 0);
        // The result intent's account_id (0 if absent) is passed on to the inbox.
        String intentAction = scope.isUpgradeMode() ? "com.valrevio.Z7.ACTION_IM" : "com.valrevio.Z7.ACTION_EMAIL";
        Intent inbox = new Intent(intentAction);
        inbox.putExtras(resultIntent);
        inbox.putExtra("account_id", account_id);
        inbox.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                       | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(inbox);
      }
      setResult(Activity.RESULT_OK, resultIntent);
      finish();
    }
  }
  

  /** {@inheritDoc} */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Z7Logger.info("Provisioning", "onActivityResult, req=" + requestCode + ", res=" + resultCode);
    // A successful 102 moves on to the nickname screen or finishes. Results 103 and 104 finish
    // provisioning whatever their result code. Anything else, including a cancelled 102, is passed
    // back to the caller.
    if(requestCode==102 && (resultCode == Activity.RESULT_OK)) {
      resultIntent = data;
    if (requiresAccountDetails()) {
        // Start nickname screen for new account
        startNicknameActivity();
        return;
    } else {
        // account provisioning automatically completed
        finishProvisioning();
        return;
    }
    } else if (requestCode == 103) {
      // coming from the nickname screen
      finishProvisioning();
      return;
    } else if (requestCode == 104) {      
      finishProvisioning();
      return;
    }
    setResult(resultCode, data);
    finish();
  }

  /** {@inheritDoc} */
  @Override
  protected void onDestroy() {
    // Drops this flow's ProvisioningState so it does not outlive the activity.
    ProvisioningState.remove(scope.getId());
    super.onDestroy();
  }

}
