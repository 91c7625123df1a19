package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for invoking the default email provisioning UI from an external
 * Activity with startActivityForResult().<BR>
 */
public class Z7SetupWizard extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // No UI of its own: this only starts email provisioning and relays its outcome.
    Intent emailProvIntent = new Intent(this, Provisioning.class);
    // Filter for email action only
    emailProvIntent.putExtra("filter", 1);
    startActivityForResult(emailProvIntent, 10011);
  }

  @Override
  protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
    Z7Logger.info("Z7SetupWizard","reqCode=" + requestCode + " resCode=" + resultCode + " data:" + data);
    // Collecting the accounts may wait for rows not yet updated, so it runs off the UI thread;
    // the screen closes on the UI thread once the result is set.
    new Thread(new Runnable() {
      public void run() {
        sendResult(resultCode);
        runOnUiThread(new Runnable() {
          public void run() {
            finish();
          }
        });
      }
    }, "Z7SetupWizardResult").start();
  }
  
  /**
   * Set the result to be sent into this activity's caller.   
   * 
   * @param resultCode   The result code that has been returned from the sub activity (i.e the 
   *                     Provisioning activity) which indicates either success or failure, which 
   *                     should imply whether we also succeeded in adding an account or not.
   * 
   */
  private void sendResult(int resultCode) {
    Intent results = new Intent();
    results.putExtra("account_list", collectNewAccounts());
    setResult(normalizeResultCode(resultCode), results);
  }

  /**
   * Returns the result code to pass to this activity's caller. Result codes
   * other than OK and canceled are mapped to OK.<BR>
   * 
   * @param resultCode  The original result code.
   * 
   * @return The appropriate result code.
   * 
   */
  private int normalizeResultCode(int resultCode) {
    // Any other code becomes -1, the value of RESULT_OK.
    int result = -1;
    switch (resultCode) {
      case Activity.RESULT_OK:
      case Activity.RESULT_CANCELED:
        result = resultCode;
        break;
      default:
        Z7Logger.warning("Z7SetupWizard","Unexpected resultCode: " + resultCode);
        break;
    }
    return result;
  }

  /**
   * A private method to collect the accounts that have been newly setup on 
   * the device we are provisioning.  
   * 
   * @return              The names of the newly setup accounts.
   * 
   */
  private String[] collectNewAccounts() {
    List<String> accountEmails = new ArrayList<String>();
    boolean allValidated = false;
    
    long startTime = System.currentTimeMillis();
    // Polls the accounts table for at most 15 seconds.
    long endTime = startTime + 15000;
    
    while (!allValidated && (endTime > System.currentTimeMillis())) {
      accountEmails = queryAccountEmails();
      //Iterate the accounts collections to verify all accounts are updated
      //in the database.
      Z7Logger.fine("Z7SetupWizard", "Validating account email addresses: " + accountEmails.size());
      int index = 0, size = accountEmails.size();
      for (; index < size; index++) {
        String email = accountEmails.get(index);
        // An empty email means that row is not yet updated. The entry is dropped, and after 250 ms
        // the whole list is queried again. If time runs out, the last list is returned minus that
        // one entry, so later empty entries may remain.
        if (email.length() == 0) {
          Z7Logger.fine("Z7SetupWizard",
              "Account not yet updated on device.  Retrying.");
          accountEmails.remove(index);
          try {
            Thread.sleep(250);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          break;
        }
      }
      if (index == size) {
        allValidated = true;
      }
    }
        
    Z7Logger.fine("Z7SetupWizard", "Newly setup accounts: " + accountEmails);
    String[] emails = new String[accountEmails.size()];
    for (int i = 0; i < accountEmails.size(); i++) {
      emails[i] = accountEmails.get(i);
    }
    return emails;
  }

  /**
   * A private method to query the row storing the emails of the newly setup
   * accounts.
   * 
   * @return newStoredAccounts   A list of the accounts' email addresses,
   *                             can be empty if no accounts found.
   */
  private List<String> queryAccountEmails() {
    List<String> newStoredAccounts = new ArrayList<String>();
    Cursor accountEmails = null;
    try {
      accountEmails = getContentResolver().query(Accounts.accountsUri, 
                                                 new String[] { "email" }, 
                                                 null, 
                                                 null, 
                                                 null);
      if ((accountEmails != null) && (accountEmails.getCount() > 0)
          && (accountEmails.moveToFirst())) {
        Z7Logger.fine("Z7SetupWizard","Account count: " + accountEmails.getCount());
        // Collects column 0 ("email") of every row; an empty table gives an empty list.
        do {
          newStoredAccounts.add(accountEmails.getString(0));
        } while (accountEmails.moveToNext());
      }
    } finally {
      if (accountEmails != null) {
        accountEmails.close();
      }
    }
    return newStoredAccounts;
  }
}
