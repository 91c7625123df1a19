package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Runs the welcome, terms and disclaimer pages, and first shows a T&C dialog when the SIM's
 * MCC/MNC matches the configured TNC spec and the T&C are not yet accepted.
 */
public class ProvWelcome extends ProvActivity {
  /**
   * Splits on any run of whitespace and commas, so "mcc.310, mcc_mnc.26201" gives two items.
   */
  private static final String tncSpecDelim = "[\\s,]+";
  private static final String mccMncPrefix = "mcc_mnc.";
  private static final String mccPrefix = "mcc.";
  private static final String tncKeyPrefix = "mcc_mnc_";
  private static final String TNC_LINK_VISITED = "TNC_LINK_VISITED";
  
  private static final String TAG = "ProvWelcome";
  // Dialog shown when the SIM MCC/MNC cannot be read.
  private static final int DIALOG_SIM = 17;
  // Dialog showing the T&C.
  private static final int DIALOG_TNC = 34;
  // Show welcome screen.
  private static final int WELCOME = 1;
  // Show T&C screen.
  private static final int TERMS = 2;
  // Show an informative disclaimer about wireless/SMS charges.
  private static final int DISCLAIMER = 3;
  /**
   * Static, so the value survives activity recreation within the same process; it is also saved to
   * and restored from the instance state bundle.
   */
  static boolean tncLinkVisited = false;
  // The current welcome screen.
  private int pageState = 0;
  /** MCC of the current SIM */
  private int simMcc = -1;
  /** MNC of the current SIM */
  private int simMnc = -1;
  // Key prefix of the T&C resources for the current SIM.
  private String tncKey;
  // Current TNC spec item that caused the T&C to be shown.
  private String matchedTncSpec;
  
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    
    if(null != state) {
      pageState = state.getInt("state", 0);
      tncLinkVisited = state.getBoolean(TNC_LINK_VISITED, false);
    }
    
    // Order matters: the T&C check runs first. Only when no dialog is shown and no page was
    // restored does moveToPage run, and that call also advances pageState. If no page is enabled
    // either, this screen is skipped entirely.
    if (!runProgressTask() && pageState == 0 && !moveToPage(false)) {
      goToNextScreen();
    } else {
      setContentView(R.layout.prov_welcome);
      updateTitleBar(getString(R.string.email_client_name), R.drawable.brand, 1);
      updatePageContent();

      findViewById(R.id.next_button).setOnClickListener(new WelcomeClickListener(this));
    }
  }

  /**
   * Shows the T&C dialog, or the SIM error dialog, if the T&C have not been
   * accepted yet.
   * 
   * @return true if the dialog is shown, otherwise false
   */
  private boolean runProgressTask() {
    String tncSpec = getTncSpec();

    Z7Logger.info(TAG, "TNC spec: " + tncSpec);
    
    assert (tncSpec != null);
    assert (tncSpec.length() > 0);
    
    // An empty spec means the T&C are never shown. Once "tnc_accepted" is stored, the dialog is
    // skipped.
    boolean showDialog = tncSpec.length() > 0 &&
                         !PreferencesProvider.forUi(this).getBoolean("tnc_accepted", false);
    if (showDialog) {
      Z7Logger.info(TAG, "TNC: Never shown ");

      // An unreadable SIM still returns true, so the layout is set up behind the SIM error dialog.
      if (!readSimOperator()) {
        showDialog(DIALOG_SIM);
        return true;
      }

      tncKey = matchTncSpec(tncSpec);
      assert (tncKey != null);
      assert (tncKey.length() > 0);

      // When no spec item matches this SIM, no T&C dialog is shown and the normal page flow
      // continues.
      showDialog = tncKey != null && tncKey.length() > 0;
      if (showDialog) {
        showDialog(DIALOG_TNC);
      }
    }
    return showDialog;
  }
  

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    Resources res = getResources();
    switch (id) {
    case DIALOG_TNC:
      Z7Logger.info(TAG, formatSimInfo("TNC: Showing TNC for"));

      DialogInterface.OnClickListener acceptListener = new TncAcceptListener(this);
      DialogInterface.OnClickListener cancelListener = new WelcomeFinishListener(this);
      dialog =
        AppUtility.termsDialog(this, getTncTitle(res), getTncText(res),
                               getTncAgreeLabel(res), getTncExitLabel(res),
                               acceptListener, cancelListener);
      break;
    case DIALOG_SIM:
      dialog = createSimErrorDialog();
      break;
      
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    final AlertDialog alert;
    switch (id) {
    case DIALOG_TNC:
      alert = (AlertDialog) dialog;
      Button acceptButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
      if (acceptButton != null) {
        // When client_tnc_view_required is 1, Agree stays disabled until the link in the text has
        // been visited. The URL listener receives the button for that purpose.
        boolean ruleActive = 
          getResources().getInteger(R.integer.client_tnc_view_required) == 1;
        boolean disableAgree = ruleActive && !tncLinkVisited;
        if (disableAgree) {
          acceptButton.setEnabled(false);          
        }
        TextView mainText = (TextView) alert.findViewById(R.id.tnc_dialog_text);
        
        if (mainText != null) {
          AppUtility.setUrlClickListener(new WelcomeEnableListener(this, acceptButton), 
                                         mainText);
        }
      }
      break;
    }
  }

  
  /**
   * Resource names are tncKey plus a suffix, e.g. "mcc_mnc_26201" + "_tnc_title".
   */
  private String getTncTitle(Resources res) {
    return getTncString(res, tncKey, "_tnc_title", true);
  }
  
  private String getTncText(Resources res) {
    return getTncString(res, tncKey, "_tnc_text", true);
  }
  
  private String getTncAgreeLabel(Resources res) {
    return getTncString(res, tncKey, "_tnc_agree_label", true);
  }
  
  private String getTncExitLabel(Resources res) {
    return getTncString(res, tncKey, "_tnc_exit_label", true);
  }
  
  /** {@inheritDoc} */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    //if the child activity was provisioning and is cancelled, do the same here
    if(resultCode == RESULT_CANCELED && !isCurrentPageAvailable()) {
      setResult(RESULT_CANCELED);
      finish();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Z7Logger.finest(TAG, "onCreateOptionsMenu " + menu);
    menu.add(R.string.menu_item_about).setIcon(
        android.R.drawable.ic_menu_info_details);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    AppUtility.aboutDialog(this).show();
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("state", pageState);
    outState.putBoolean(TNC_LINK_VISITED, tncLinkVisited);
  }
  
  @Override
  public void onRestoreInstanceState(Bundle b) {
    super.onRestoreInstanceState(b);
    // Also read in onCreate. This runs afterwards and sets the same value.
    tncLinkVisited = b.getBoolean(TNC_LINK_VISITED, false);    
  }
  
  @Override
  public void onBackPressed() {
    if(moveToPage(true)) {
      updatePageContent();
    } else {
      super.onBackPressed();
    }
  }
  
  /**
   * Moves to another page, taking into account if it is enabled.
   * 
   * @return <code>true</code> if the page was moved; <code>false</code>, otherwise
   * 
   */
  boolean moveToPage(boolean back) {
    boolean result = false;
    if(!isAccountSetUp()) {
      for(int i = pageState; i >= 0 && i <= 3;) {
        if(back) {
          i--;
        } else {
          i++;
        }
        if(isPageEnabled(i)) {
          pageState = i;
          result = true;
          break;
        }
      }
    }
    return result;
  }
  
  private boolean isCurrentPageAvailable() {
    boolean result = false;
    // Once any account exists, no page counts as available.
    result = !isAccountSetUp() ? isPageEnabled(pageState) : result;
    return result;
  }
  
  private boolean isAccountSetUp() {
    return AppUtility.hasAccounts(getApplicationContext());
  }

  /**
   * Checks if a page is enabled
   * 
   * @param page
   *          the page to check
   * 
   * @return true if the page is enabled, otherwise false
   */
  private boolean isPageEnabled(int page) {
    boolean result = false;

    switch (page) {
    case WELCOME:
      result = getResources().getInteger(R.integer.client_show_welcome_page) != 0;
      break;

    case TERMS:
      result = getResources().getInteger(R.integer.license_page_show_agreement) != 0;
      break;

    case DISCLAIMER:
      result = getResources().getInteger(R.integer.sms_warning_page_wireless_disclaimer) != 0;
      break;
    case 0:
    default:
      break;
    }

    return result;
  }
  
  /**
   * Updates the page's texts for the current page (welcome, license or
   * disclaimer).
   */
  final void updatePageContent() {
    // pageState 0 means no page has been chosen yet, so there is nothing to display.
    if(pageState <= 0 ||  pageState > 3) {
      return;
    }
    int bodyResId;
    int bodySubResId;

    if(pageState == WELCOME) {
      bodyResId = R.string.general_welcome_body;
      bodySubResId = R.string.general_welcome_title;
    } else if (pageState == TERMS) {
      bodyResId = R.string.license_page_tb_text;
      bodySubResId = R.string.license_page_pt_title;
    } else {
      bodyResId = R.string.sms_warning_page_tb_text;
      bodySubResId = R.string.sms_warning_page_pt_title;
    }

    ((TextView)findViewById(R.id.body)).setText(bodySubResId);
    ((TextView)findViewById(R.id.body_sub)).setText(bodyResId);


    Button nextButton = (Button)findViewById(R.id.next_button);
    if (pageState == DISCLAIMER) {
      nextButton.setText(R.string.sms_warning_page_bt_textok);
    } else {
      nextButton.setText(R.string.button_next);
    }
  }
  
  /**
   * Starts the next screen.
   */
  final void goToNextScreen() {
    if(isAccountSetUp() || !isPhoneNumberPageEnabled()) {
      startConnectorsActivity();
    } else {
      startPhoneActivity();
    }
  }

  /**
   * Checks if the number entering page is enabled
   * 
   * @return boolean
   *          true if the number entering page is enabled, otherwise false
   */
  private boolean isPhoneNumberPageEnabled() {
    return getResources().getInteger(
        R.integer.enter_number_page_show_phonenumber_screen) != 0;
  }

  private void startPhoneActivity() {
    // Open number entering page
    Intent nextIntent = new Intent(getApplicationContext(),
        ProvPhone.class);
    nextIntent.putExtras(getIntent());
    // Same request code (102) is used for both possible next screens.
    startActivityForResult(nextIntent, 102);
  }
  
  private void startConnectorsActivity() {
    // fetch_connectors_list of 0 selects the predefined connector list, otherwise the fetched
    // list.
    Class<?> nextClass = getResources().getInteger(R.integer.fetch_connectors_list) == 0 ? ProvPredefinedConnectorsList.class : ProvConnectorsList.class;
    Intent nextIntent = new Intent(getApplicationContext(), nextClass);
    nextIntent.putExtras(getIntent());
    nextIntent.putExtra("isFirst", true);
    nextIntent.putExtra("prov_id", provisioningState.getId());
    startActivityForResult(nextIntent, 102);
  }
    
  // ============== Terms and conditions methods =================
  
  /**
   * Returns the TNC spec that defines for which SIM cards the TNC is shown.
   * 
   * <p>The spec is a list of items separated by whitespace or commas. Each
   * item is either {@code mcc.<mcc#>}, {@code mcc.<country_code>} or
   * {@code mcc_mnc.<mcc#><mnc#>}.
   * 
   * @return the spec in lower case, or an empty string if the spec is
   *         <code>x</code> or not defined
   */
  private String getTncSpec() {
    try {
      String spec = getResources().getString(R.string.client_show_tnc_for).trim().
          toLowerCase();
      if (!spec.equals("x")) {
        return spec;
      }
      return "";
    } catch(Resources.NotFoundException e) {
      return "";
    }
  }

  /**
   * Fetches MCC and MNC for the current SIM.
   * 
   * @return <code>true</code> if MCC/MNC fetch succeeded, otherwise
   *         <code>false</code>. In error case the MCC/MNC have the value
   *         <code>-1</code> instead of the actual values.
   */
  private boolean readSimOperator() {
    simMcc = -1;
    simMnc = -1;
    TelephonyManager mgr = 
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (mgr != null) {
      String simOperator = mgr.getSimOperator();
      // The first three characters are the MCC and the rest the MNC, which is 2 or 3 digits. For
      // example, "26201" gives 262/1. On failure, both values stay -1.
      if (simOperator != null && simOperator.length() >= 5) {
        simMcc = Integer.parseInt(simOperator.substring(0, 3));
        simMnc = Integer.parseInt(simOperator.substring(3));
      } else {
        Z7Logger.warning(TAG, "TNC: Failed to get the MCC and/or MNC");
      }
    } else {
      Z7Logger.severe(TAG, "TNC: Failed to get the TelephonyManager!");
    }
    Z7Logger.info(TAG, "TNC: SIM MCC/MNC: " + simMcc + "/" + simMnc);
    return simMcc != -1 && simMnc != -1;
  }
  
  /**
   * Utility method for printing info about the current SIM MCC/MNC and the
   * current TNC spec item.
   * 
   * @param prefix
   *          text to put before the info
   * @return String
   */
  String formatSimInfo(String prefix) {
    return prefix + " SIM MCC/MNC: " + simMcc + "/" + simMnc +
      ", matching TNC spec item: " + matchedTncSpec;
  }

  /**
   * Checks that a TNC spec item matches the MCC/MNC of the current SIM.
   * 
   * <p>The spec format is {@code mcc_mnc.<mcc#><mnc#>}, where the first three
   * digits are the MCC and the rest the MNC. If the spec matches, returns the
   * key prefix to the TNC string resources.
   * 
   * <p>To get the TNC string resource values, you have to append each
   * string resource name with the TNC key prefix before calling
   * {@link #getTncString(Resources, String, String, boolean)}.
   * 
   * @param tncSpec
   *          Single TNC Spec item that may contain a MCC and mandatory MNC.
   * 
   * @return a TNC key prefix for shown dialog components, if tncSpec matches
   *         the current SIM MCC/MNC; or <code>null</code> if tncSpec doesn't
   *         match the current SIM MCC/MNC
   */
  private String matchMccMnc(String tncSpec) {
    String result = null;
    
    if(!tncSpec.startsWith(mccMncPrefix)) {
      // Not our spec to worry.
    } else {
      String val = tncSpec.substring(mccMncPrefix.length());
      // A 3-digit MCC plus a 2- or 3-digit MNC gives a length of 5 or 6.
      if (val.length() < 5 || val.length() > 6) {
        Z7Logger.severe(TAG, "TNC: mcc_mnc spec has invalid length for " +
                        "numeric MCC/MNC part: " + tncSpec);
      } else {
        String part = val.substring(0, 3);
        int mcc = -1;
        try {
          mcc = Integer.parseInt(part);
        } catch (NumberFormatException e) {
          Z7Logger.severe(TAG, "TNC: mcc_mnc spec has non-numeric mcc: " + part);
          return null;
        }
        part = val.substring(3);
        int mnc = -1;
        try {
          mnc = Integer.parseInt(part);
        } catch (NumberFormatException e) {
          Z7Logger.severe(TAG, "TNC: mcc_mnc spec has non-numeric mnc: " + part);
          return null;
        }
        // Compared as integers, so "26201" and "262001" both match a SIM reading 262/1.
        if (simMcc == mcc && simMnc == mnc) {
          // The key keeps the digits exactly as written in the spec, e.g. "mcc_mnc_26201".
          result = tncKeyPrefix + val;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Looks up a string resource named prefix+name. When acceptEmpty is set, it falls back to an
   * integer resource of that name. Returns "" when neither exists.
   */
  private String getTncString(Resources res, String prefix, String name,
                              boolean acceptEmpty) {    
    String key = prefix + name;
    String result = "";
    int id = res.getIdentifier(key, "string", getPackageName());
    if (id == 0 && acceptEmpty) {
      // Allow to use a numeric resource.
      id = res.getIdentifier(key, "integer", getPackageName());
    }
    
    if(id > 0) {
      result = getString(id).trim();
    }
    return result;
  }
  
  /**
   * Checks that a TNC <country code> spec item matches the MCC of the 
   * current SIM.
   * 
   * <p>The spec format is {@code mcc.<mcc#>} or
   * {@code mcc.<country_code>}, where <code><mcc#></code> is a three digit
   * MCC and <code><country_code></code> a two letter country code. For a
   * country code the product needs a string resource named
   * {@code mcc_<country_code>}, consisting of a list of MCCs separated by
   * whitespace or commas.
   * 
   * <p>If the spec matches, returns the key prefix to the TNC string resources.
   * 
   * <p>To get the TNC string resource values, you have to append each
   * string resource name with the TNC key prefix before calling
   * {@link #getTncString(Resources, String, String, boolean)}.
   * 
   * @param tncSpec
   *          Single TNC Spec item that may contain a MCC or a two letter
   *          country code.
   * 
   * @return a TNC key prefix for shown dialog components, if MCC matches the
   *         the current SIM MCC; or <code>null</code> if tncSpec doesn't
   *         match the current SIM MCC
   */
  private String matchMcc(String tncSpec) {
    String result = null;
    
    if(!tncSpec.startsWith(mccPrefix)) {
      // Not our spec to worry.
    } else {
      // The rest is either a MCC number or a country code letters 
      // corresponding to one (even if empty) or more MCCs.
      String countryCode = tncSpec.substring(mccPrefix.length());      
      String mccList;
      // Two characters are a country code, resolved through the resource "mcc_<code>". Three
      // characters are a numeric MCC. Either way the key is "mcc_" plus the text as written.
      switch (countryCode.length()) {
      case 2:
        mccList = getTncString(getResources(), "mcc_", countryCode, true);
        if (mccList.length() == 0) {
          Z7Logger.severe(TAG, "TNC: country spec has no matching list of MCCs: "
                          + tncSpec);
        } else {
          // Parse the list of MCCs
          String[] mccs = mccList.split(tncSpecDelim);
          for (String mccStr : mccs) {
            int mcc;
            try {
              mcc = Integer.parseInt(mccStr);
            } catch (NumberFormatException e) {
              Z7Logger.severe(TAG, "TNC: Ignoring non-numeric MCC code " + mccStr +
                              " in list for country code " + countryCode);
              // Non-numeric entries are skipped, so one bad entry does not hide the others.
              continue;
            }
            if (simMcc == mcc) {
              result = "mcc_" + countryCode;
              break;
            }
          }
        }
        break;
        
      case 3:
        // MCC present instead of country code
        int mcc = -1;
        try {
          mcc = Integer.parseInt(countryCode);
        } catch (NumberFormatException e) {
          Z7Logger.severe(TAG, "TNC: mcc spec has non-numeric mcc: " + countryCode);
          return null;
        }
        if (simMcc == mcc) {
          result = "mcc_" + countryCode;
        }
        break;
        
      default:
        Z7Logger.severe(TAG, "TNC: mcc spec is invalid: " + tncSpec);
      }
    }
    
    return result;
  }
  
  /**
   * Decides which TNC get shown, depending on the TNC spec and the current SIM
   * MCC and MNC.
   * 
   * @param tncSpec 
   *          the TNC spec
   * 
   * @return a TNC key prefix that can be used to query the T&C content
   *         resources, or <code>null</code> if TNC shouldn't be shown
   */
  private String matchTncSpec(String tncSpec) {
    String result = null;
    // Items are tried in spec order and the first match wins. The prefixes "mcc." and "mcc_mnc."
    // never overlap, so at most one matcher applies per item. With no match, null is returned and
    // matchedTncSpec is left as it was.
    String[] tncSpecItems = tncSpec.split(tncSpecDelim);
    for(String item : tncSpecItems) {
      result = matchMcc(item);
      if (result != null && result.length() > 0) {
        matchedTncSpec = item;
        break;
      }
      
      result = matchMccMnc(item);
      if (result != null && result.length() > 0) {
        matchedTncSpec = item;
        break;
      }
    } // end for loop.
    Z7Logger.info(TAG, "TNC: TNC spec item/key prefix: " +
        matchedTncSpec + "/" + result);
    return result;
  }
  
  private AlertDialog createSimErrorDialog() {
    final DialogInterface.OnClickListener listener = new WelcomeDismissListener(this);    
    AlertDialog alert = new AlertDialog.Builder(this)
      .setMessage(R.string.settings_get_imsi_failed)
      .setPositiveButton(getString(R.string.button_ok), listener)
      .setCancelable(true)
      .setOnCancelListener(
          new WelcomeCancelListener(this)
      ).create();
    Z7Logger.info(TAG, formatSimInfo("TNC: Showing TNC for"));
    return alert;
  }
    
}
