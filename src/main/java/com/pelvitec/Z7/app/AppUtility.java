/*
 * Static helpers shared by the app's screens: dialog builders, account and folder queries through
 * the content resolver, connection-state summaries, label formatting and small checks on addresses
 * and devices. Most methods are independent; the about dialog chains readAboutText and
 * getAboutPlaceholders to turn a raw HTML resource into page text. The only state kept between
 * calls is the lazily created icon cache used by getAccountStatus. Methods that open cursors close
 * them before returning, and the dialog builders return unshown dialogs for the caller to show.
 */
package com.pelvitec.Z7.app;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.account.AccountHelper;
import com.pelvitec.Z7.app.im.SignOutAccountListAdapter;
import com.pelvitec.Z7.common.Z7FeatureGate;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Folders;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.account2.ConnectionManager;
import com.pelvitec.Z7.account2.AccountService;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.shared.IsoDuration;
import com.pelvitec.Z7.shared.Z7Preferences;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtility {
   /**
    * Indexed by folder type number, so folderTypeName(1) gives "inbox"; the order must match the
    * folder type values the rest of the app uses.
    */
   private static final String[] folderTypeNames = { "none", "inbox", "outbox", "trash", "drafts", "sent", "junk", "saved" };

   /**
    * One column, read back with getShort(0) in isFolderKeptInSync.
    */
   private static final String[] folderProjection = { "kept_in_sync" };

   public static final Calendar calendar = Calendar.getInstance();

   public static final int[] statusIcons = { R.drawable.paused, R.drawable.insync, R.drawable.error, R.drawable.notpushing, R.drawable.receiving };
   /**
    * Maps an account id to an icon resource id; created on first use in getAccountStatus and kept
    * for the life of the class, so a cached id is never queried again.
    */
   private static HashMap accountStatusCache;

   /**
    * A non-empty "brand_id" in the global preferences wins; otherwise the built-in brand resource
    * is used.
    */
   private static String getBrandId(Context context) {
      Z7Preferences prefs = PreferencesProvider.forGlobal(context);
      String brandId = prefs.getString("brand_id", "");
      if(!TextUtils.isEmpty(brandId)) {
         return brandId;
      }
      return context.getString(R.string.general_brand_id);
   }
   /**
    * The WebView is filled from readAboutText, and the layout's own button dismisses the dialog,
    * since no builder buttons are set.
    */
   public static Dialog aboutDialog(Context context) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle(R.string.menu_item_about);
      builder.setIcon(android.R.drawable.ic_dialog_info);

      View customLayout = LayoutInflater.from(context).inflate(R.layout.about_dialog, null);

      WebView webView = (WebView) customLayout.findViewById(R.id.content);
      String content = readAboutText(context);
      if (content != null) {
         webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", "about:blank");
      }

      builder.setView(customLayout);

      Button button = (Button) customLayout.findViewById(R.id.button);
      AlertDialog dialog = builder.create();
      button.setOnClickListener(new DismissDialogClickListener(dialog));

      return dialog;
   }

   /**
    * Pairs each "_str" label placeholder with a value placeholder for the about page;
    * readAboutText replaces every key in every line it keeps.
    */
   private static Map getAboutPlaceholders(Context context) {
      Z7Preferences prefs = PreferencesProvider.forGlobal(context);

      Map placeholders = new HashMap();
      placeholders.put("@product_name_str@", context.getString(R.string.email_client_name));
      placeholders.put("@brand_str@", context.getString(R.string.about_page_lb_brand));
      placeholders.put("@version_str@", context.getString(R.string.about_page_lb_version));
      placeholders.put("@tech_address_str@", context.getString(R.string.about_page_lb_7tp_address));
      placeholders.put("@build_number_str@", context.getString(R.string.about_page_lb_build_number));
      placeholders.put("@build_date_str@", context.getString(R.string.about_page_lb_build_date));

      placeholders.put("@brand@", getBrandId(context));
      placeholders.put("@version@", context.getString(R.string.version_name));

      String address =  prefs.getString("local_address", "");
      placeholders.put("@address@", address);
      placeholders.put("@build_number@", context.getString(R.string.general_binary_version));
      placeholders.put("@build_date@", context.getString(R.string.general_build_date));
      placeholders.put("@copyright@", context.getString(R.string.product_copyright));

      placeholders.put("@ip_address_str@", context.getString(R.string.ip_address));
      // Host and port are joined as "host:port" from the relay host string and port integer
      // resources.
      placeholders.put("@ip_address@", context.getString(R.string.general_relay_host)
            + ":"+ context.getResources().getInteger(R.integer.general_relay_port));

      placeholders.put("@push_mode_str@", context.getString(R.string.push_mode));
      // The push-mode value depends on the "push_android_enable_trigger" preference: true gives
      // the SMS label, false or unset gives the IP label.
      placeholders.put("@push_mode@", prefs.getBoolean("push_android_enable_trigger", false)
            ? context.getString(R.string.push_mode_sms) : context.getString(R.string.push_mode_ip));

      return placeholders;
   }

   /**
    * Marker lines in the raw about resource; each must fill a whole line, because readAboutText
    * compares lines with equals, not contains.
    */
   private static final String TECH_ADDRESS_BLOCK_START = "@tech_address_block_start@";
   private static final String IP_ADDRESS_BLOCK_START = "@ip_address_block_start@";
   private static final String PUSH_MODE_BLOCK_START = "@push_mode_block_start@";
   private static final String BLOCK_END = "@block_end@";

   /**
    * Reads the raw about resource line by line, substitutes placeholders and drops marker lines. A
    * start marker switches the following lines on or off by its integer resource (1 shows them),
    * and BLOCK_END switches output back on; blocks do not nest, so a start marker inside a block
    * simply replaces the current setting. readLine strips line ends, so kept lines are joined with
    * no separator between them.
    */
   private static String readAboutText(Context context) {
      boolean usePerm = true;

      Resources res = context.getResources();
      InputStream is = res.openRawResource(R.raw.about);

      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      StringBuilder sb = new StringBuilder(2048);

      Map placeholders = getAboutPlaceholders(context);

      try {
         String line;
         while((line = reader.readLine()) != null) {
            if(TECH_ADDRESS_BLOCK_START.equals(line)) {
               // For example, if this resource is 0, every line up to the next BLOCK_END is
               // skipped, placeholders included.
               usePerm = (res.getInteger(R.integer.show_relay_tech_address_on_about_screen) == 1);
               continue;
            }

            if(IP_ADDRESS_BLOCK_START.equals(line)) {
               usePerm = (res.getInteger(R.integer.show_relay_ip_address_on_about_screen) == 1);
               continue;
            }

            if(PUSH_MODE_BLOCK_START.equals(line)) {
               usePerm = (res.getInteger(R.integer.show_relay_push_mode_on_about_screen) == 1);
               continue;
            }

            if(BLOCK_END.equals(line)) {
               usePerm = true;
               continue;
            }

            // Replacement runs only on lines that will be kept; its order follows the HashMap, not
            // the order the placeholders were added.
            if(usePerm) {
               Iterator iter = placeholders.entrySet().iterator();
               while(iter.hasNext()) {
                  Map.Entry entry = (Map.Entry) iter.next();
                  line = line.replace((CharSequence) entry.getKey(), (CharSequence) entry.getValue());
               }

               sb.append(line);
            }
         }
      } catch (IOException e) {
         Z7Logger.severe("Utility", "getAboutText", e);
      } finally {
         try {
            reader.close();
         } catch (IOException ignored) {
         }
      }

      return sb.toString();
   }

   /**
    * True when at least one activity resolves the intent, so a caller can check before
    * startActivity to avoid an ActivityNotFoundException.
    */
   public static boolean canHandleIntent(Context context, Intent intent) {
      List activityList = context.getPackageManager().queryIntentActivities(intent, 0);
      return !activityList.isEmpty();
   }

   /**
    * When usePossibleAddresses is set the title shows the address book's display name instead of
    * the raw address. Both buttons get the same RemoveDialogCallback, so either answer can remove
    * the managed dialog with dialogId from the activity.
    */
   public static Dialog subscriptionDialog(Activity activity, int dialogId, ClientApplication app, AlertDialogHandler alertHandler, String userAddress, int accountId, boolean usePossibleAddresses) {
      InstantMessagingService ims = app.createImSession(activity).getContentStore(accountId);
      RemoveDialogCallback removeDialogHack = new RemoveDialogCallback(activity, dialogId);

      String title = userAddress;
      if(usePossibleAddresses) {
         title = AddressBookUtils.resolveDisplayName(userAddress, activity.getApplicationContext());
      }

      return new AlertDialog.Builder(activity)
         .setTitle(activity.getString(R.string.subscriptions))
         .setMessage(activity.getString(R.string.subscription_prompt, title))
         .setPositiveButton(activity.getString(R.string.approve_subscription), new AcceptFriendInviteListener(userAddress, ims, removeDialogHack))
         .setNegativeButton(activity.getString(R.string.decline_subscription), new DeclineFriendInviteListener(userAddress, ims, removeDialogHack)).create();

   }

   /**
    * The dialog is created before the adapter because SignOutAccountListAdapter receives the
    * dialog itself. setItemsCanFocus lets focusable views inside list rows take focus.
    */
   public static Dialog signOutDialog(Context cntx, DialogInterface.OnClickListener signOutButtonListener, DialogInterface.OnDismissListener dismissListener, List connectionInfoModels) {
      AlertDialog.Builder alert = new AlertDialog.Builder(cntx);
      alert.setIcon(R.drawable.mainmenu_icon_im);
      alert.setTitle(R.string.im_menu_sign_out);
      LayoutInflater inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.im_sign_out_dialog, null);
      ListView accountList = (ListView) v.findViewById(R.id.im_sign_out_accouunt_list);
      alert.setView(v);
      alert.setPositiveButton(R.string.im_menu_sign_out, signOutButtonListener);
      AlertDialog dialog = alert.create();
      if(accountList != null) {
         accountList.setAdapter(new SignOutAccountListAdapter(cntx, connectionInfoModels, dialog));
         accountList.setItemsCanFocus(true);
      }
      dialog.setOnDismissListener(dismissListener);


      return dialog;
   }

   public static Dialog simpleAlertDialog(Context context, String caption,String text, DialogInterface.OnClickListener callback) {
      return simpleAlertDialog(context, caption, text, callback, false);
   }

   /**
    * The same callback serves both buttons, so it must tell them apart by its which argument; the
    * decline button is added only when cancel is true.
    */
   public static Dialog simpleAlertDialog(Context context, String caption, String text, DialogInterface.OnClickListener callback, boolean cancel) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle(caption);
      builder.setIcon(android.R.drawable.ic_dialog_info);

      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View customLayout = inflater.inflate(R.layout.alert_dialog, null);

      TextView textView = (TextView)customLayout.findViewById(R.id.text);
      // A layout without the text view still yields a dialog, just without its message; the
      // problem is only logged.
      if(textView == null) {
         Z7Logger.severe("Utility", "getSimpleTitleTextAlertDialog error: text field NOT found!!!");
      } else {
         textView.setText(text);
      }

      builder.setView(customLayout);

      builder.setPositiveButton(context.getString(R.string.button_ok), callback);
      if(cancel) {
         builder.setNegativeButton(context.getString(R.string.button_decline), callback);
      }
      return builder.create();
   }

   /**
    * Not cancelable, so the back key does not dismiss it and the user must choose one of the two
    * buttons. The buttons are set again on the created dialog with the same labels and listeners.
    */
   public static Dialog termsDialog(Context context, String title, String text, String okLabel, String cancelLabel, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {

      AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);

      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View customLayout = inflater.inflate(R.layout.tnc_dialog, null);

      TextView textView = (TextView)customLayout.findViewById(R.id.tnc_dialog_text);
      if(null == textView) {
         Z7Logger.severe("Utility", "getSimpleTitleTextAlertDialog error: text field NOT found!!!");
      } else {
         textView.setText(text);
      }

      builder.setView(customLayout);

      builder.setPositiveButton(okLabel,okListener);
      builder.setNegativeButton(cancelLabel,cancelListener);
      builder.setCancelable(false);
      AlertDialog alert = builder.create();
      alert.setButton(DialogInterface.BUTTON_POSITIVE, okLabel, okListener);
      alert.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, cancelListener);
      return alert;
   }

   /**
    * Replaces every URLSpan in the view's text with a CustomURLSpan for the same URL that reports
    * clicks to listener. The text must already be a SpannableString; any other text type fails the
    * cast, and the method returns without changing anything.
    */
   public static void setUrlClickListener(View.OnClickListener listener,
                                          TextView textView) {
      SpannableString sText;
      try {
         sText = (SpannableString) textView.getText();
      } catch(Exception e) {
         e.printStackTrace();
         return;
      }

      textView.setLinksClickable(true);
      URLSpan[] urlSpans = textView.getUrls();
      if(urlSpans.length > 0) {
         for(int i = 0; i < urlSpans.length;i++) {
            CustomURLSpan myURLSpan = new CustomURLSpan(urlSpans[i].getURL());
            myURLSpan.setClickListener(listener);
            int start = sText.getSpanStart(urlSpans[i]);
            int end = sText.getSpanEnd(urlSpans[i]);
            // A negative start means the span is not attached to this text, so it is left alone.
            if(start >= 0) {
               sText.removeSpan(urlSpans[i]);
               // The new span covers the same characters as the old span.
               sText.setSpan(myURLSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
         }
      }
   }

   /**
    * Without the customization flag, placeholders {0}, {1}, ... are filled in order until the
    * first index not found in the string, and any index past the args array becomes empty. For
    * example, "{0}?b={1}&l={2}" becomes "help?b=" plus the brand id plus "&l=en_US" under an en_US
    * locale; a gap such as "{0}{2}" leaves {2} in place.
    */
   public static String getHelpUrl(Context cntx) {
      String result = cntx.getString(R.string.general_help_url);
      boolean microsoft_customization = (cntx.getResources().getInteger(R.integer.microsoft_customization) != 0);

      if(!microsoft_customization) {
         String args[] = new String[6];
         args[0] = "help"; // help
         args[1] = getBrandId(cntx); // brand id
         args[2] = Locale.getDefault().toString(); // locale
         args[3] = "Android"; // platform
         args[4] = Build.MODEL; // model
         args[5] = "";

         int i = 0;
         while(result.contains("{" + i + "}")) {
            result = result.replace("{" + i + "}", i < args.length ? args[i] : "");
            i++;
         }
      } else {
         // support customization with microsoft.
         // only use current locale
         result = result.replace("{0}", Locale.getDefault().toString());
      }
      return result;
   }

   /**
    * Confirming hands removal to RemoveAccountListener with removeMessage; the "no" button has no
    * listener and only closes the dialog.
    */
   public static Dialog removeAccountDialog(Context context, ConnectionManager connectionManager, int accountId, String accountName, String removeMessage) {
      return new AlertDialog.Builder(context)
         .setTitle(R.string.menu_item_remove_account)
         .setIcon(android.R.drawable.ic_menu_delete)
         .setMessage(context.getString(R.string.settings_remove_account).replace("{0}", accountName))
         .setPositiveButton(R.string.button_yes, new RemoveAccountListener(connectionManager, accountId, context, removeMessage))
         .setNegativeButton(R.string.button_no, null).create();
   }

   /**
    * An unset preference reads as -1, so this is false until a latest upgrade type of 0 has been
    * stored.
    */
   public static boolean isLatestUpgradeNew(Context context) {
      Z7Preferences prefs = PreferencesProvider.forGlobal(context);
      int latestUpgradeType = prefs.getInt("latest_upgrade_type", -1);
      return (latestUpgradeType == 0);
   }

   /**
    * True only when exactly one side is type 7: 7 to 3 and 3 to 7 are changes, 7 to 7 and 3 to 4
    * are not.
    */
   public static boolean isAccountTypeChange(int oldType, int newType) {
      return (isLeavingEas(oldType, newType) || isEnteringEas(oldType, newType));
   }

   public static boolean isLeavingEas(int oldType, int newType) {
      return (oldType == 7) && (newType != 7);
   }

   public static boolean isEnteringEas(int oldType, int newType) {
      return (oldType != 7) && (newType == 7);
   }

   /**
    * With a feature gate, a folder type allowed per folder follows the folder's own kept_in_sync
    * flag, and any other type follows the account-wide permission. Without a gate (no id above 0,
    * or no service), type 1 always syncs, type 0 follows kept_in_sync, and every other type is
    * skipped.
    */
   public static boolean shouldSyncFolder(Context cntx, ConnectionManager connectionManager, int accountId, int folderId, int folderType) {
      boolean shouldSync = false;

      Z7FeatureGate status = null;
      if(accountId > 0) {
         AccountService accountService = connectionManager.getAccount(accountId);

         if(accountService != null) {
            status = accountService.getFeatureGate();
         }
      }

      if(status != null) {
         String folderTypeName = folderTypeName(folderType);
         if(status.isAllowedForFolder(folderTypeName)) {
            shouldSync = isFolderKeptInSync(cntx, accountId, folderId);
         } else {
            shouldSync = status.isAllowedForAccount(folderTypeName);
         }
      } else if (folderType == 1) {
         shouldSync = true;
      } else if (folderType == 0) {
         shouldSync = isFolderKeptInSync(cntx, accountId, folderId);
      }
      return shouldSync;
   }

   /**
    * Reads kept_in_sync for one folder row; a missing row or failed query is logged and counts as
    * not kept in sync.
    */
   private static boolean isFolderKeptInSync(Context cntx, int accountId, int folderId) {
      boolean isKeepInSync = false;
      String where = "account_id=" + accountId + " AND _id=" + folderId;
      Cursor folderCursor = cntx.getContentResolver().query(Folders.foldersUri, folderProjection, where, null, null);
      try {
         if(folderCursor != null && folderCursor.moveToFirst()) {
            isKeepInSync = folderCursor.getShort(0) != 0;
         } else {
            Z7Logger.severe("Utility", "Failed to get " + folderId + " folder");
         }
      } finally {
         if(folderCursor != null) {
            folderCursor.close();
         }
      }
      return isKeepInSync;
   }

   /**
    * Returns null for any type outside the name table, which shouldSyncFolder then passes to the
    * feature gate.
    */
   public static final String folderTypeName(int type) {
      if(type >= 0 && type < folderTypeNames.length) {
         return folderTypeNames[type];
      } else {
         return null;
      }
   }

   /**
    * Returns the raw cursor with _id, account_id and name for scopes 0, 1, 2, 3 and 8, leaving out
    * status 5; the caller must close it and must allow for null.
    */
   public static Cursor queryAccounts(Context ctx) {
      return ctx.getContentResolver().query(Accounts.accountsUri, new String[] { "_id", "account_id", "name" }, "scope IN (0, 1, 2, 3, 8) AND status!=5", null, null);
   }

   /** The number of accounts queryAccounts finds; 0 when the query fails. */
   public static int getAccountCount(Context context) {
      Cursor cur = queryAccounts(context);
      if(cur == null) {
         return 0;
      }
      try {
         return cur.getCount();
      } finally {
         cur.close();
      }
   }

   /**
    * Same query as getAccountCount; a failed query counts as no accounts.
    */
   public static boolean hasAccounts(Context context) {
      Cursor cur = queryAccounts(context);

      if(cur == null) {
         return false;
      } else {
         try {
            return (cur.getCount() > 0);
         } finally {
            cur.close();
         }
      }
   }

   /**
    * The Handler binds to the calling thread's looper, so this must be called from a thread that
    * has one, normally the UI thread; the keyboard is asked for 500 ms later, after the view can
    * take focus.
    */
   public static void showKeyboardDelayed(final View view, Activity activity) {
      InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      new Handler().postDelayed(new ShowKeyboardRunnable(mgr, view), 500);
   }

   /**
    * Each number gets the kilobyte unit string with its {0} removed appended, so with a unit
    * string "{0} KB" the value "512" gives "512 KB". A value that does not parse leaves a null in
    * that slot, keeping the result aligned with the input.
    */
   public static CharSequence[] formatKilobyteLabels(Context resources, CharSequence[] inputValues) {
      CharSequence[] result = new CharSequence[inputValues.length];
      for(int i = 0; i < inputValues.length; i++) {
         try {
            int val = Integer.parseInt(inputValues[i].toString());
            result[i] = val + resources.getResources().getString(R.string.prefs_kilobytes).replace("{0}", "");
         } catch(NumberFormatException e) {
            Z7Logger.severe("Utility", "format error with value " + inputValues[i]);
         }
      }
      return result;
   }

   /**
    * Values 1 and, when oneWeek is set, 7 get their own wording; others become the number, a space
    * and the days word, such as "14 days". Unparseable values leave null slots.
    */
   public static CharSequence[] formatDayLabels(Context context, CharSequence[] inputValues, boolean oneWeek) {
      CharSequence[] result = new CharSequence[inputValues.length];
      Resources res = context.getResources();

      for(int i = 0; i < inputValues.length; i++) {
         try {
            int days = Integer.parseInt(inputValues[i].toString());
            if(days == 1) {
               result[i] = res.getString(R.string.settings_one_day);
            } else if(oneWeek && days == 7) {
               result[i] = res.getString(R.string.settings_one_week);
            } else {
               result[i] = days + " " + res.getString(R.string.settings_mail_days);
            }
         } catch(NumberFormatException e) {
            Z7Logger.severe("Utility", "format error with value " + inputValues[i]);
         }
      }
      return result;
   }

   /**
    * Matches by lowercase prefix in a fixed order, so "Yahoo.com" matches "yahoo". Scope 5 picks
    * the IM label for providers that have one. An unmatched non-empty type with a signature user
    * returns that user; a null or empty type, or no signature user, gives the generic label.
    */
   public static String getAccountTypeLabel(Context context, String accountType, int accountScope, String signatureUser) {
      Resources res = context.getResources();
      if(accountType != null) {
         accountType = accountType.toLowerCase();
         if(accountType.startsWith("aim")) {
            return accountScope == 5 ? res.getString(R.string.im_account_aim) : res.getString(R.string.email_account_aim);
         } else if(accountType.startsWith("gmail")) {
            return accountScope == 5 ? res.getString(R.string.im_account_google) : res.getString(R.string.email_account_google);
         } else if(accountType.startsWith("googlemail")) {
            return res.getString(R.string.email_account_googlemail);
         } else if(accountType.startsWith("orange")) {
            return res.getString(R.string.email_account_orange);
         } else if(accountType.startsWith("imapisp1")) {
            return res.getString(R.string.email_account_imapisp1);
         } else if(accountType.startsWith("imapisp2")) {
            return res.getString(R.string.email_account_imapisp2);
         } else if(accountType.startsWith("wanadoofr")) {
            return res.getString(R.string.email_account_wanadoofr);
         } else if(accountType.startsWith("mymetromail")) {
            return res.getString(R.string.email_account_mymetromail);
         } else if(accountType.startsWith("yahoo")) {
            return accountScope == 5 ? res.getString(R.string.im_account_yahoo) : res.getString(R.string.email_account_yahoo);
         } else if(accountType.startsWith("aol")) {
            return accountScope == 5 ? res.getString(R.string.im_account_aol) : res.getString(R.string.email_account_aol);
         } else if(accountType.startsWith("msn") || accountType.startsWith("hotmail")) {
            return accountScope == 5 ? res.getString(R.string.im_account_msn) : res.getString(R.string.email_account_msn);
         } else if(accountType.startsWith("icq")) {
            return res.getString(R.string.im_account_icq);
         } else if(accountType.startsWith("work")) {
            return res.getString(R.string.email_account_work);
         } else if(accountType.startsWith("fb") || accountType.startsWith("facebook")) {
            return res.getString(R.string.email_account_facebook);
         } else if((accountType.length() != 0) && !TextUtils.isEmpty(signatureUser)) {
            return signatureUser;
         }
      }
      return res.getString(R.string.email_account_other);
   }

   /**
    * Keeps the first key for each value in the input's order and leaves the input unchanged: {a=1,
    * b=2, c=1} gives {a=1, b=2}. containsValue scans the result, so the cost grows with the square
    * of the entry count.
    */
   public static LinkedHashMap removeDuplicateValues(LinkedHashMap hMap) {
      LinkedHashMap result = new LinkedHashMap();
      Iterator it = hMap.entrySet().iterator();
      while(it.hasNext()) {
         Map.Entry entry = (Map.Entry) it.next();
         if(!result.containsValue(entry.getValue())) {
            result.put(entry.getKey(), entry.getValue());
         }
      }
      return result;
   }

   /**
    * Looks up name_id and scope for the account once and caches the provider icon they select.
    */
   public static int getAccountStatus(Context context, int accountId) {
      ResourceHelper helper = new ResourceHelper(context.getResources());

      if(accountStatusCache == null) {
         accountStatusCache = new HashMap();
      }

      if(!accountStatusCache.containsKey(accountId)) {
         Cursor cursor = context.getContentResolver().query(Accounts.accountsUri,
            new String[] { "name_id", "scope" },
            "account_id=" + accountId, null, null);

         if(cursor != null) {
            try {
               if(cursor.moveToFirst()) {
                  accountStatusCache.put(accountId,
                     helper.getProviderIconForSize(cursor.getString(0), cursor.getInt(1)));
               }
            } finally {
               cursor.close();
            }
         }
      }
      // Without a row for this id nothing is cached, and the generic icon is returned.
      Integer icon = (Integer) accountStatusCache.get(accountId);
      return icon != null ? icon.intValue() : helper.getProviderIconForSize(null, 0);
   }

   /**
    * Each flag starts true and is ANDed over every account, so it stays true only if it holds for
    * all of them; one unpaused account among paused ones gives PAUSED false. The checks then run
    * in a fixed priority, and the first that applies wins.
    */
   public static ConnectionStatus getConnectionState(Context context, ConnectionManager connectionManager, int accountId) {
      boolean isConnected = true;
      boolean isEas = true;
      boolean roaming = true;
      boolean batteryLow = true;
      boolean quietTime = true;
      boolean relogin = true;
      boolean paused = true;

      List accountList = null;
      // An id of 0 summarizes every account with the same scopes and status filter as
      // queryAccounts.
      if(accountId == 0) {
         // summary for all accounts.
         String whereClause = "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5";
         accountList = connectionManager.getStore().queryAccounts(whereClause, new String[] {});
      } else {
         AccountService accountService = connectionManager.getAccount(accountId);
         if(accountService != null) {
            accountList = new ArrayList();
            accountList.add(accountService);
         }
      }

      if(accountList != null && accountList.size() != 0) {
         Iterator iterator = accountList.iterator();
         while(iterator.hasNext()) {
            AccountService accountService = (AccountService) iterator.next();

            paused = paused & accountService.isPaused();
            quietTime = quietTime & accountService.isQuietTime();
            roaming = roaming & accountService.isRoaming();
            batteryLow = batteryLow & accountService.isBatteryLow();
            relogin = relogin & accountService.isRegistered();
            isConnected = isConnected & accountService.isActive();
            isEas = isEas & ("eas".equalsIgnoreCase(accountService.getToken()));
         }

         if(relogin) {
            return ConnectionStatus.RELOGIN_REQUIRED;
         }

         if(paused) {
            return ConnectionStatus.PAUSED;
         }

         if(quietTime) {
            return ConnectionStatus.QUIET_TIME;
         }

         if(roaming) {
            return ConnectionStatus.ROAMING;
         }

         if(batteryLow) {
            return ConnectionStatus.BATTERY_LOW;
         }

         if(!connectionManager.isConnected()) {
            return ConnectionStatus.NO_CONNECTION;
         }

         // The per-account active state is checked only when every account uses the "eas" token;
         // otherwise an incompatible connection manager gives TRIGGERS if the trigger preference
         // is on, else NO_CONNECTION.
         if(isEas) {
            if(!isConnected) {
               return ConnectionStatus.NO_CONNECTION;
            }
         } else if(!connectionManager.isCompatible()) {
            return (PreferencesProvider.forGlobal(context).getBoolean("push_android_enable_trigger", false) ? ConnectionStatus.TRIGGERS
               : ConnectionStatus.NO_CONNECTION);
         }

         return ConnectionStatus.CONNECTED;
      } else {
         return ConnectionStatus.NO_CONNECTION;
      }
   }

   /**
    * Returns 0 when the query fails or no row exists for the id.
    */
   public static int getSecondaryStatus(Context cntx, int accountId) {
      Cursor c = cntx.getContentResolver().query(Accounts.accountsUri, new String[] { "status2" }, "account_id=" + accountId, null, null);
      int status2 = 0;
      if(c != null) {
         try {
            if(c.moveToFirst()) {
               status2 = c.getInt(0);
            }
         } finally {
            c.close();
         }
      }
      return status2;
   }

   /**
    * The argument is passed on as the account id; true only for a status2 of exactly 1, so a
    * missing row reads as false.
    */
   public static boolean hasSecondaryStatus(Context cntx, int scopeId) {
      int status2 = getSecondaryStatus(cntx, scopeId);
      return status2 == 1;
   }

   public static boolean isVibrateEnabled(Context context) {
      AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      return (manager != null && manager.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION));
   }

   /**
    * Any state other than idle, ringing or off-hook, counts as in a call.
    */
   public static boolean isInCall(Context context) {
      TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      return (telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE);
   }

   public static boolean isValidEmail(String email) {
      Pattern pattern = Pattern.compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?");
      Matcher matcher = pattern.matcher(email);
      return matcher.matches();
   }

   /**
    * Returns null when the account service is unknown or its token maps to no account type.
    */
   public static Account getAccountForId(Context context, ConnectionManager connectionManager, int accountId) {
      Account account = null;
      AccountService service = connectionManager.getAccount(accountId);
      if(service != null) {
         AccountHelper helper = AccountHelper.getInstance(context);
         String accountType = AccountTypeHelper.getAccountTypeForIsp(service.getToken());
         if(!TextUtils.isEmpty(accountType)) {
            account = helper.getAccount(accountType, accountId);
         }
      }
      return account;
   }

   /**
    * A connector with no server maps as the "work" type when supported, or null when not.
    */
   public static String getConnectorName(Connector connector) {
      String server = connector.getServer();
      if(server == null) {
         if(connector.isSupported()) {
            String token = "work";
            return AccountTypeHelper.getAccountTypeForIsp(token);
         }
         return null;
      } else {
         return AccountTypeHelper.getAccountTypeForIsp(server);
      }
   }

   public static void setTitleBar(Activity activity, String title, Integer iconId) {
      // Takes effect only if the activity requested Window.FEATURE_CUSTOM_TITLE before setting its
      // content view. An empty title falls back to the product name, and a null iconId hides the
      // icon.
      activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.prov_title);
      if(TextUtils.isEmpty(title)) {
         title = activity.getResources().getString(R.string.general_product_name);
      }
      TextView leftText = (TextView) activity.findViewById(R.id.left_text);
      if(leftText != null) {
         leftText.setText(title);
         leftText.setVisibility(View.VISIBLE);
      }
      ImageView leftIcon = (ImageView) activity.findViewById(R.id.left_icon);
      if(leftIcon != null) {
         if(iconId == null) {
            leftIcon.setVisibility(View.GONE);
         } else {
            leftIcon.setImageResource(iconId);
            leftIcon.setVisibility(View.VISIBLE);
         }
      }
   }

   public static boolean isDomainInList(String address, List domains) {
      boolean isInList = false;
      if(address != null && AppUtility.isValidEmail(address) && domains != null && domains.size() > 0) {
         int index = address.indexOf("@");
         String domain = address.substring(index + 1);
         isInList = domains.contains(domain);
      }
      return isInList;
   }

   /**
    * The result always holds the interval count plus two entries, with push first and manual last,
    * so positions line up with getAutosyncIntervals shifted by one.
    */
   public static CharSequence[] getAutosyncEntries(Context context) {
      List entries = new LinkedList();

      // Always push first
      entries.add(context.getString(R.string.autosync_push));

      List intervals = getAutosyncIntervals(context);
      for(int i = 0; i < intervals.size(); i++) {
         IsoDuration duration = IsoDuration.parse((String) intervals.get(i));
         int minutes = duration.getMinutes();
         int hours = duration.getHours();

         String entry = null;
         // A duration reporting 1 hour and 30 minutes uses the combined string; one with only
         // hours or only minutes uses the single-unit string. A duration with neither adds a null
         // entry, keeping positions aligned.
         if(minutes > 0 && hours > 0) {
            entry = context.getString(R.string.autosync_interval_hours_minutes).replace("{0}", Integer.toString(hours)).replace("{1}", Integer.toString(minutes));
         } else {
            if(minutes > 0) {
               entry = context.getString(R.string.autosync_interval_minutes).replace("{0}", Integer.toString(minutes));
            }
            if(hours > 0) {
               entry = context.getString(R.string.autosync_interval_hours).replace("{0}", Integer.toString(hours));
            }
         }
         entries.add(entry);
      }

      // Always manual last
      entries.add(context.getString(R.string.autosync_manual));
      return (CharSequence[]) entries.toArray(new CharSequence[entries.size()]);
   }

   /**
    * Splits the interval resource on "|", escaped because the split argument is a regex. An empty
    * resource gives an empty list; otherwise the list is fixed-size, so callers cannot add or
    * remove items.
    */
   public static List getAutosyncIntervals(Context context) {
      List intervals = new ArrayList();

      String combinedString = context.getString(R.string.autosync_pull_intervals);
      if(!TextUtils.isEmpty(combinedString)) {
         String split = "\\|";
         intervals = Arrays.asList(combinedString.split(split));
      }
      return intervals;
   }

}
