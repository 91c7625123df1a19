/*
 * Copies email and IM events into a content provider's log tables. Callers pass an intent string
 * and extras to logEvent, which checks once whether the provider exists. If it does, logEvent
 * queues a LogEventRunnable on a lazily started background thread, and that runnable calls back
 * into the insert and update methods here, which build ContentValues from the extras. The
 * constructor's probe decides whether email rows include account_id.
 */
package com.pelvitec.Z7.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelvitec.Z7.app.ProviderRegistry;
import com.pelvitec.Z7.shared.Z7Logger;

public class SamsungLogAdapter {

  private static SamsungLogAdapter instance = null;

  /**
   * Creates the instance on the first call and returns it afterwards, so Context arguments on
   * later calls are ignored.
   */
  public static SamsungLogAdapter getInstance(Context context) {
    if (null == SamsungLogAdapter.instance) {
      SamsungLogAdapter.instance = new SamsungLogAdapter(context);
    }
    return SamsungLogAdapter.instance;
  }

  private static final Uri emailLogUri = Uri.parse("content://logs/email_seven");
  private static final Uri imLogUri = Uri.parse("content://logs/im");

  private Context context;
  private Handler handler;
  private Boolean providerAvailable;
  private boolean accountIdSupported = false;

  public SamsungLogAdapter(Context c){
    context = c.getApplicationContext();

    // Probe whether the log provider has an account_id column
    Cursor cur = null;
    try {
      cur = c.getContentResolver().query(
          emailLogUri,
          new String []{"account_id"},
          null,
          null,
          null);
      // Reached whenever query returns without IllegalArgumentException, even with a null cursor,
      // so that counts as support; the cursor is only opened to test the column and is closed in
      // finally.
      accountIdSupported = true;
    } catch (IllegalArgumentException iae) {
      Z7Logger.warning("SamsungLogAdapter", iae.getMessage());
    } finally {
      if (null != cur) {
        cur.close();
      }
    }
  }

  /**
   * This is lazily initialised to ensure it's only started if it's used.
   */
  private synchronized Handler getHandler() {
    // Being synchronized means concurrent first calls start only one HandlerThread; posted events
    // then run one at a time, in post order, on its looper.
    if (handler == null) {
      HandlerThread thread = new HandlerThread("SamsungLogAdapter");
      thread.start();
      handler = new Handler(thread.getLooper());
    }
    return handler;
  }

  private boolean isProviderAvailable() {
    // providerAvailable stays null until the first probe; after that the result is reused for the
    // life of this instance, so a provider installed later is not seen.
    if (providerAvailable == null) {
      providerAvailable = probeProvider();
    }
    return providerAvailable;
  }

  private boolean probeProvider() {
    try {
      // acquireContentProviderClient returns null when no provider serves the URI, so release()
      // throws NullPointerException and the catch reports false.
      context.getContentResolver().acquireContentProviderClient(emailLogUri)
          .release();
      Z7Logger.fine("SamsungLogAdapter", "EMAIL_LOG_URI");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void logEvent(String intent, Bundle extras) {
    // When the provider is missing, events are dropped without any message.
    if (isProviderAvailable()) {
      getHandler().post(new LogEventRunnable(this, intent, extras));
    }
  }

  void insertEmailLog(Bundle extras, boolean incoming) {
    ContentValues values = new ContentValues();
    int messageId = extras.getInt("message_id");
    boolean isRead = extras.getBoolean("is_read");
    long date = extras.getLong("EXTRA_DATE");
    values.put("messageid", messageId);
    // The new column is the inverse of is_read, 1 for unread and 0 for read; type is 1 for
    // incoming and 2 for outgoing.
    values.put("new", isRead ? 0 : 1);
    values.put("date", date);
    values.put("type", incoming ? 1 : 2);
    values.put("address", extras.getString("email"));
    values.put("m_subject", extras.getString("subject"));
    values.put("m_content", extras.getString("message"));
    if (accountIdSupported) {
      values.put("account_id", extras.getInt("account_id"));
    }

    values.put("account_name", extras.getString("account_name"));
    // An unknown or null account type throws from toSpType, and the method returns before insert,
    // so no row is written for that account.
    try {
      values.put("sp_type",
          toSpType(extras.getString("am_account_type")));
    } catch (IllegalArgumentException iae) {
      Z7Logger.fine("SamsungLogAdapter", "getSpTypeFromEmailAccountType not adding history log line: " + iae.getMessage());
      return;
    }
    context.getContentResolver().insert(emailLogUri, values);
  }

  void updateReadStatus(Bundle extras) {
    int messageId = extras.getInt("message_id");
    // The id is an int, so the clause holds only digits: message_id 42 gives messageid=42, and a
    // missing key reads as 0.
    String where = "messageid" + "=" + messageId;
    boolean isRead = extras.getBoolean("is_read");
    ContentValues values = new ContentValues();
    values.put("new", isRead ? 0 : 1);
    context.getContentResolver().update(emailLogUri, values, where, null);
  }

  final void insertImLog(Bundle extras, boolean incoming) {
    ContentValues values = new ContentValues();
    // The IM row takes its date from the clock at run time, not from the extras.
    values.put("date", System.currentTimeMillis());
    values.put("type", incoming ? 1 : 2);
    values.put("address", extras.getString("email"));
    values.put("messageid", extras.getInt("buddy_id"));
    values.put("sp_type", extras.getInt("isp_type"));
    values.put("duration", 0);
    values.put("m_content", extras.getString("message"));
    context.getContentResolver().insert(imLogUri, values);
  }

  private final int toSpType(String accountType) {
    if (null != accountType) {
      if ((accountType.equals(ProviderRegistry.getProviderClass("work")) ||
              accountType.equals(ProviderRegistry.getProviderClass("eas")))) {
        return 0;
      } else if (accountType.equals(ProviderRegistry.getProviderClass("msn"))) {
        return 1;
      } else if (accountType.equals(ProviderRegistry.getProviderClass("yahoo"))) {
        return 2;
      } else if (accountType.equals(ProviderRegistry.getProviderClass("aol"))) {
        return 3;
      } else if (accountType.equals(ProviderRegistry.getProviderClass("gmail"))) {
        return 4;
      }
    }
    // Matching compares against ProviderRegistry class names: work or eas give 0, msn 1, yahoo 2,
    // aol 3, gmail 4; null or anything else reaches this throw.
    throw new IllegalArgumentException("Unknown account type: " + accountType);
  }
}
