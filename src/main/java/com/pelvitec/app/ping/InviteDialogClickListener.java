/*
 * Handles the invite dialog's buttons by reading an address from whichever input is visible and
 * sending an invitation to it. A phone number is normalized, added to the contact as a mobile
 * number when no existing number normalizes to the same value, and sent to an SMS compose intent.
 * An email is added to the contact if it isn't already listed. It is then sent through an
 * installed package whose name contains ".Z7" and that has a usable account, or else through a
 * generic send intent. Invalid input only shows a toast.
 */
package com.pelvitec.app.ping;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contact.PingStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Invite dialog click listener.
 *
 */
class InviteDialogClickListener implements DialogInterface.OnClickListener {
  final private EditText emailBox;
  final private Spinner emailSpinner;
  final private EditText phoneBox;
  final private Spinner phoneSpinner;
  /**
   * Checked together with BUTTON2: the cancel text makes that button do nothing, and the
   * invite-by-email text makes it send an email.
   */
  final private int buttonResource;
  /**
   * Checked together with BUTTON1: invite-by-phone makes that button send an SMS, while the OK
   * text lets the entered values choose the channel.
   */
  final private  int inviteBy;
  final private long contactId;
  /**
   * Addresses already on the contact, used to avoid inserting duplicates. Phones are compared
   * after normalization, emails by exact string.
   */
  final private ArrayList<String> existingNumbers, existingEmails;
  final private String displayName;
  final PingHomeScreen activity;

  InviteDialogClickListener(PingHomeScreen screen, int resId, EditText email, Spinner emailSpinner, EditText phone, 
      Spinner phoneSpinner, int inviteBy, ArrayList<String> phones, long contactId, 
      ArrayList<String> emails, String displayName) {
        this.activity = screen;
        this.buttonResource = resId;
        this.emailBox = email;
        this.emailSpinner = emailSpinner;
        this.phoneBox = phone;
        this.phoneSpinner = phoneSpinner;
        this.inviteBy = inviteBy;
        this.existingNumbers = phones;
        this.contactId = contactId;
        this.displayName = displayName;
        this.existingEmails = emails;
  }

  @Override
  public void onClick(final DialogInterface dialog, int which) {
      String phone = null, email = null;
    if (!(DialogInterface.BUTTON2 == which && R.string.button_cancel_text == buttonResource)) {
        // A visible text box wins over its spinner, and if neither is visible the value stays
        // null.
        if(this.emailBox.getVisibility() == View.VISIBLE) {
            email = emailBox.getText().toString();
        } else if(emailSpinner.getVisibility() == View.VISIBLE) {
            email = (String)emailSpinner.getSelectedItem();
        }
        if(phoneBox.getVisibility() == View.VISIBLE) {
            phone = phoneBox.getText().toString();
        } else if(phoneSpinner.getVisibility() == View.VISIBLE) {
            phone = (String)phoneSpinner.getSelectedItem();
        }
        boolean byPhone=(which == DialogInterface.BUTTON1) && (inviteBy == R.string.button_invite_by_phone);
        boolean byEmail=(which == DialogInterface.BUTTON2) && (buttonResource == R.string.button_invite_by_email);
        if(inviteBy==R.string.button_ok_text) {
            // With the OK text, a non-null phone wins over an email because the phone branch is
            // tested first. An empty box still gives a non-null string, which then reaches the
            // validity checks.
            byPhone = (null!=phone);
            byEmail = (null!=email);
        }
        if (byPhone) {
              // Stays true unless extractPhoneNumber yields a non-empty number, so empty input and
              // unusable input both end in the toast.
              boolean invalidPhone=true;
              
              if(!TextUtils.isEmpty(phone)){
                  String phoneNo = PingStrings.extractPhoneNumber(phone);
                  if(!TextUtils.isEmpty(phoneNo)){
                      invalidPhone=false;
                      Context ctx = activity.getApplicationContext();
                      
                      String registeredPhone = PingUiCommons.getRegisteredPhone(ctx);
                      
                      // The candidate and each existing number are normalized against the
                      // registered phone, so the duplicate check compares normalized values rather
                      // than raw strings.
                      String normalizedCandidate = AddressBookUtils.normalizePhoneNumber(ctx, phoneNo, registeredPhone).number;
                      
                      boolean notFound = true;
                      
                      for (String existingNumber : existingNumbers) {
                            if (normalizedCandidate.equals(AddressBookUtils.normalizePhoneNumber(ctx, existingNumber, registeredPhone).number)) {
                              notFound = false;
                              break;
                            }
                      }
                      if (notFound) {
                            // Not a part of addressbook, add to addressbook
                            ContentValues contactPhone = new ContentValues();
                            contactPhone.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                            contactPhone.put(Phone.NUMBER, phoneNo);
                            contactPhone.put(Phone.TYPE, Phone.TYPE_MOBILE); //assume mobile by default
                            AddressBookUtils.insertContactData(contactId, contactPhone, ctx);
                      }
                      // The message joins the download link, a u parameter carrying the registered
                      // phone, and the invite text.
                      String text = ctx.getResources().getString(R.string.ping_download_link) + "?u=" + registeredPhone + "\n\n"
                      + ctx.getResources().getString(R.string.ping_sms_invite_text);
                      Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                      smsIntent.setType("vnd.android-dir/mms-sms");
                      smsIntent.putExtra("sms_body", text);
                      smsIntent.putExtra("compose_mode", true);
                      // A leading plus is added when missing; for example, a normalized
                      // 15551234567 becomes +15551234567.
                      normalizedCandidate = normalizedCandidate.startsWith("+") ? normalizedCandidate : "+"+normalizedCandidate;
                      smsIntent.putExtra("address", normalizedCandidate);
                      // The SMS request uses code 32457, distinct from the 32456 used by both
                      // email paths.
                      activity.startActivityForResult(smsIntent, 32457);
                  }
              }
              if(invalidPhone){
                  Toast.makeText(activity, R.string.err_txt_invalid_phone, Toast.LENGTH_SHORT).show();
              }
        }else if(byEmail) {
          if(AppUtility.isValidEmail(email)) {
              // An exact, case-sensitive match against the existing emails decides whether the
              // address is inserted.
              if(!this.existingEmails.contains(email)){
                  ContentValues contactEmail = new ContentValues();
                  contactEmail.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                  contactEmail.put(Email.DATA, email);
                  contactEmail.put(Email.TYPE, Email.TYPE_OTHER); //assume other by default
                  AddressBookUtils.insertContactData(contactId, contactEmail, activity.getApplicationContext());
              }
              
              boolean hasZ7Client = false;
              Context ctx = activity.getApplicationContext();
              List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
              PingUiCommons.getPingAccountName(activity.getApplicationContext());
              
              String registeredPhone = PingUiCommons.getRegisteredPhone(activity.getApplicationContext());

              String text = activity.getString(R.string.ping_download_link) + "?u=" + registeredPhone;
              // check the installed Z7 apps for one that can send the email
              for (int i = 0; i < packs.size(); i++) {
                PackageInfo p = packs.get(i);
                // A package qualifies only if something resolves its own ACTION_SENDTO_EMAIL
                // intent for this mailto address and the accounts query finds at least one row in
                // the listed scopes with a status other than 5.
                if (p.packageName.contains(".Z7")) {
                  String uriString = "mailto:"+email;
                  Uri uri = Uri.parse(uriString);
                  Intent emailIntent = new Intent(p.packageName + ".ACTION_SENDTO_EMAIL");
                  emailIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                  emailIntent.setData(uri); // only email apps should handle
                                                       // this
                  boolean canDoEmail = AppUtility.canHandleIntent(activity.getApplicationContext(), emailIntent);
                  // is any account set up in the listed scopes
                  boolean hasEmailClient = activity.managedQuery(Accounts.accountsUri, AccountsAdapter.PROJECTION,
                      "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5", null, null).getCount() != 0;
                  if (canDoEmail && hasEmailClient) {
                    hasZ7Client = true;
                  }
                  // Once a package qualifies, the email goes through it and the loop stops, and
                  // hasZ7Client then suppresses the fallback.
                  if (hasZ7Client) {
                    Resources activityRes = activity.getResources();
                    // The body template is filled with the display name, the app name and the link
                    // text. Here it is passed as plain text, while the fallback parses the same
                    // string as HTML.
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        String.format(
                            activityRes.getString(R.string.ping_email_body), displayName,
                            activityRes.getString(R.string.ping_app_name), text));
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        activityRes.getString(R.string.email_ping_invite_subject));
                    activity.startActivityForResult(emailIntent, 32456);
                    break;
                  }
                }
              }
      
              // Fallback when no package qualified: an ACTION_SEND intent of type text/html,
              // addressed through EXTRA_EMAIL, goes to whichever app handles it.
              if (!hasZ7Client)
              { // Send text via 3rd party client.
                  Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                  intent.setType("text/html");
                  intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
                  Resources resources = activity.getResources();
                  intent.putExtra(android.content.Intent.EXTRA_TEXT,
                     Html.fromHtml(
                            String.format(
                                    resources.getString(R.string.ping_email_body), displayName,
                                    resources.getString(R.string.ping_app_name), text)));
                  intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                      resources.getString(R.string.email_ping_invite_subject));
                  activity.startActivityForResult(intent, 32456);
              } 
          }else{
              Toast.makeText(activity, R.string.err_txt_invalid_email, Toast.LENGTH_SHORT).show();
          }
        }
    }
  }
}
