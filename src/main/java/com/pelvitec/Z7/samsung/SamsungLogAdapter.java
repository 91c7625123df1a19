package com.pelvitec.Z7.samsung;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelvitec.Z7.app.AccountTypeHelper;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Adapter for logging emails and IMs into the Samsung's Unified Communication Log.
 */
public class SamsungLogAdapter {

    static final String TAG = "SamsungLogAdapter";

    /**
     * Static interface to the adapter
     */
    private static SamsungLogAdapter instance = null;
    public static final boolean ENABLED = true;

    /**
     * Builds the shared instance on the first call; later calls ignore their context argument and
     * return the same object.
     */
    public static SamsungLogAdapter get(Context context) {
        if (instance == null) {
            instance = new SamsungLogAdapter(context);
        }
        return instance;
    }

    // Logging URIs
    private static final Uri EMAIL_LOG_URI = Uri.parse("content://logs/email_seven");
    private static final Uri IM_LOG_URI = Uri.parse("content://logs/im");

    private Context mContext;
    private Handler mBgHandler;
    /**
     * Boxed so that null can mean "not yet checked"; isSupported fills it on first use and reuses
     * the answer afterwards.
     */
    private Boolean mIsSupported;
    private boolean mHasAccountId = false;

    public SamsungLogAdapter(Context context) {
        mContext = context.getApplicationContext();

        // Probe whether the email log provider knows the account_id column
        Cursor cursor = null;
        try {
            // The query only tests the projection: a provider that rejects the unknown column
            // throws IllegalArgumentException, leaving mHasAccountId false; otherwise the flag is
            // set and the cursor is closed unread.
            cursor = context.getContentResolver().query(EMAIL_LOG_URI, new String[] {
                "account_id"
            } , null, null, null);
            mHasAccountId = true;
        } catch (IllegalArgumentException e) {
            Z7Logger.w(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lazily initializes and returns the logging worker thread handler
     */
    private synchronized Handler getHandler() {
        // Synchronized so concurrent first calls start only one HandlerThread; its looper runs
        // posted events one at a time, in posting order.
        if (mBgHandler == null) {
            HandlerThread ht = new HandlerThread(TAG);
            ht.start();
            mBgHandler = new Handler(ht.getLooper());
        }
        return mBgHandler;
    }

    /**
     * Lazily checks and returns whether the content provider implementing the Unified Communication
     * is supported in the system.
     */
    private boolean isSupported() {
        if (mIsSupported == null) {
            mIsSupported = checkTargetContentProviderAvailable();
        }
        return mIsSupported;
    }

    /**
     * Queries the system and tells whether the content provider is available
     */
    private boolean checkTargetContentProviderAvailable() {
        boolean b = false;
        try {
            // acquireContentProviderClient returns null when no provider serves the URI, so
            // release() then throws NullPointerException, the catch absorbs it and the result
            // stays false; only the email log URI is probed, although IM events depend on this
            // answer too.
            ContentProviderClient cpClient = mContext.getContentResolver().acquireContentProviderClient(EMAIL_LOG_URI);
            cpClient.release();
            Z7Logger.d(TAG, "EMAIL_LOG_URI");
            b = true;
        } catch (Exception e) {
            // provider missing: not supported
        }

        return b;
    }

    // Event handlers

    public void onSevenEvent(final String action, final Bundle event) {
        if (isSupported()) {
            // When the provider is missing, the event is dropped here without any work.
            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    try {
                        if ("com.valrevio.Z7.EMAIL_RECEIVED".equals(action)) {
                            logEmailAdd(event, true);
                        } else if ("com.valrevio.Z7.EMAIL_SENT".equals(action)) {
                            logEmailAdd(event, false);
                        } else if ("com.valrevio.Z7.EMAIL_UPDATED".equals(action)) {
                            logEmailUpdate(event);
                        } else if ("com.valrevio.Z7.IM_RECEIVED".equals(action)) {
                            logImAdd(event, true);
                        } else if ("com.valrevio.Z7.IM_SENT".equals(action)) {
                            logImAdd(event, false);
                        } else {
                            Z7Logger.w(TAG, "Event not handled: " + action);
                        }
                    } catch (Exception e) {
                        // A failure in one event is logged and swallowed so the shared worker
                        // thread keeps running for later events.
                        Z7Logger.w(TAG, "Error while processing event " + action);
                    }
                }
            });
        }

    }

    private void logEmailAdd(Bundle event, boolean receivedMail) {
        ContentValues cv = new ContentValues();

        cv.put("messageid", event.getInt("message_id"));
        // Unread state is stored inverted: an unread mail is written as new=1 and a read one as 0;
        // type is 1 for received and 2 for sent.
        cv.put("new", event.getBoolean("is_read") ? 0 : 1);
        cv.put("date", event.getLong("EXTRA_DATE"));
        cv.put("type", receivedMail ? 1 : 2);
        cv.put("address", event.getString("email"));
        cv.put("m_subject", event.getString("subject"));
        cv.put("m_content", event.getString("message"));
        if (mHasAccountId) {
            cv.put("account_id", event.getInt("account_id"));
        }
        cv.put("account_name", event.getString("account_name"));

        try {
            // sp_type is computed last so that an unknown or missing account type aborts the whole
            // row: the method returns before the insert and nothing is logged.
            cv.put("sp_type", getSpTypeFromEmailAccountType(event.getString("am_account_type")));
        } catch (IllegalArgumentException e) {
            Z7Logger.d(TAG, "getSpTypeFromEmailAccountType not adding history log line: " + e.getMessage());
            return;
        }

        mContext.getContentResolver().insert(EMAIL_LOG_URI, cv);
    }

    private void logEmailUpdate(Bundle event) {
        // Every log row with this messageid is updated, and only its new flag changes.
        String where = "messageid=" + event.getInt("message_id");
        ContentValues cv = new ContentValues();

        cv.put("new", event.getBoolean("is_read") ? 0 : 1);

        mContext.getContentResolver().update(EMAIL_LOG_URI, cv, where, null);
    }

    private void logImAdd(Bundle event, boolean receivedMail) {
        ContentValues cv = new ContentValues();

        // IM rows use the current time rather than a time from the event, store the buddy id in
        // messageid, pass isp_type straight through as sp_type and fix duration at 0.
        cv.put("date", System.currentTimeMillis());
        cv.put("type", receivedMail ? 1 : 2);
        cv.put("address", event.getString("email"));
        cv.put("messageid", event.getInt("buddy_id"));
        cv.put("sp_type", event.getInt("isp_type"));
        cv.put("duration", 0);
        cv.put("m_content", event.getString("message"));

        mContext.getContentResolver().insert(IM_LOG_URI, cv);
    }

    /**
     * Compares the type with AccountTypeHelper's type for each ISP name: work and eas give 0, msn
     * gives 1, yahoo 2, aol 3 and gmail 4. For example, a value equal to
     * getAccountTypeForIsp("aol") returns 3. A null or any other string throws
     * IllegalArgumentException, which logEmailAdd catches to skip the row.
     */
    private final int getSpTypeFromEmailAccountType(final String emailAccountType) throws IllegalArgumentException {
        int retval = -1;
        if (null != emailAccountType) {
            if (emailAccountType.equals(AccountTypeHelper.getAccountTypeForIsp("work"))) {
                retval = 0;
            } else if (emailAccountType.equals(AccountTypeHelper.getAccountTypeForIsp("eas"))) {
                retval = 0;
            } else if (emailAccountType.equals(AccountTypeHelper.getAccountTypeForIsp("msn"))) {
                retval = 1;
            } else if (emailAccountType.equals(AccountTypeHelper.getAccountTypeForIsp("yahoo"))) {
                retval = 2;
            } else if (emailAccountType.equals(AccountTypeHelper.getAccountTypeForIsp("aol"))) {
                retval = 3;
            } else if (emailAccountType.equals(AccountTypeHelper.getAccountTypeForIsp("gmail"))) {
                retval = 4;
            } else {
                throw new IllegalArgumentException("Unknown account type: " + emailAccountType);
            }
        } else {
            throw new IllegalArgumentException("Unknown account type: " + emailAccountType);
        }
        return retval;
    }
}
