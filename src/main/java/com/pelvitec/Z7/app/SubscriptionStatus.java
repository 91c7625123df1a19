package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;

import java.util.List;

/**
 * The subscription state as the UI sees it. An account is expired when the engine has set its
 * is_expired column; an expiry that the server reported (as an error action) is kept in the
 * "subscription" preferences until clearNotification. Nothing here lifts an expiry: only the
 * engine clearing is_expired, or a renewal the server accepts, does.
 */
public final class SubscriptionStatus
{
    private static final String TAG = "SubscriptionStatus";
    private static final String PREFS = "subscription";
    private static final String KEY_EXPIRED = "expired";
    private static final String KEY_HANDLED = "expiration_handled";
    private static final String KEY_DISCLAIMER = "disclaimer_accepted";
    private static final String KEY_REMIND_AT = "remind_at";
    /** A postponed reminder comes back after a day. */
    private static final long REMIND_DELAY = 24L * 60 * 60 * 1000;

    private SubscriptionStatus()
    {
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int countAccounts(Context context, String selection, String[] args)
    {
        Cursor c = context.getContentResolver().query(Accounts.accountsUri, new String[] { "account_id" },
                selection, args, null);
        if (c == null)
            return 0;
        try
        {
            return c.getCount();
        }
        finally
        {
            c.close();
        }
    }

    /** Whether an account matching the selection is expired. */
    public static boolean hasExpiredAccounts(Context context, String selection)
    {
        return countAccounts(context, "(" + selection + ") AND is_expired=?", new String[] { "1" }) > 0;
    }

    /** Whether the server reported the subscription expired (kept on the device). */
    public static boolean isExpiredLocally(Context context)
    {
        return prefs(context).getBoolean(KEY_EXPIRED, false);
    }

    public static boolean isExpired(Context context)
    {
        return isExpiredLocally(context) || countAccounts(context, "is_expired=?", new String[] { "1" }) > 0;
    }

    public static boolean isSubscriptionValid(Context context)
    {
        return !isExpired(context);
    }

    /** Whether the accounts of the selection are covered by a subscription, that is, any exist. */
    public static boolean isSubscriptionBased(Context context, String selection)
    {
        return countAccounts(context, selection, null) > 0;
    }

    /** Whether this account may only be used with a (renewed) subscription. */
    public static boolean isSubscriptionRequired(Context context, int accountId)
    {
        return countAccounts(context, "account_id=? AND is_expired=?",
                new String[] { String.valueOf(accountId), "1" }) > 0;
    }

    /** Whether a subscription can be bought or renewed on the device. */
    public static boolean hasSubscription(Context context)
    {
        return !TextUtils.isEmpty(context.getString(R.string.client_on_device_subscription_renewal_url));
    }

    public static boolean isEntitled(Context context)
    {
        return hasSubscription(context);
    }

    /** Whether the expiry was already shown, and not postponed past its reminder time. */
    public static boolean isExpirationHandled(Context context)
    {
        SharedPreferences p = prefs(context);
        long remindAt = p.getLong(KEY_REMIND_AT, 0);
        if (remindAt != 0 && System.currentTimeMillis() >= remindAt)
            return false;
        return p.getBoolean(KEY_HANDLED, false);
    }

    public static void remindLater(Context context)
    {
        prefs(context).edit().putBoolean(KEY_HANDLED, true)
                .putLong(KEY_REMIND_AT, System.currentTimeMillis() + REMIND_DELAY).commit();
    }

    public static void onStatusDialogCanceled(Activity activity)
    {
        prefs(activity).edit().putBoolean(KEY_HANDLED, true).remove(KEY_REMIND_AT).commit();
    }

    public static boolean isDisclaimerAccepted(Context context)
    {
        return prefs(context).getBoolean(KEY_DISCLAIMER, false);
    }

    public static void setDisclaimerAccepted(Context context, boolean accepted)
    {
        prefs(context).edit().putBoolean(KEY_DISCLAIMER, accepted).commit();
    }

    /** Whether the messaging app is in the foreground (no dialog is put over it then). */
    public static boolean isMmsRunning(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo info : processes)
        {
            if ("com.android.mms".equals(info.processName)
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }

    private static boolean isSubscriptionError(int code)
    {
        return code == ErrorCode.SUBSCRIPTION_EXPIRED.hashCode()
                || code == ErrorCode.SUBSCRIPTION_EXPIRED_ERROR.hashCode()
                || code == ErrorCode.SUBSCRIPTION_REQUIRED.hashCode();
    }

    /**
     * Handles a subscription error action: records the expiry and shows its dialog. Returns
     * whether the code was a subscription error.
     */
    public static boolean handleError(int code, Activity activity, boolean finishOnClose)
    {
        if (!isSubscriptionError(code))
            return false;
        showExpired(code, activity, finishOnClose);
        return true;
    }

    public static boolean handleSubscriptionError(int code, Activity activity, boolean finishOnClose)
    {
        return handleError(code, activity, finishOnClose);
    }

    /** Records an expiry that the server reported and tells the user. */
    public static void notifyExpiration(int code, Activity activity, boolean finishOnClose)
    {
        showExpired(code, activity, finishOnClose);
    }

    public static void showExpired(int code, Activity activity, boolean finishOnClose)
    {
        Z7Logger.fine(TAG, "subscription expired: " + code);
        prefs(activity).edit().putBoolean(KEY_EXPIRED, true).commit();
        if (!activity.isFinishing())
            createExpiredDialog(code, activity, finishOnClose).show();
    }

    /** Forgets a reported expiry once the subscription is valid again, and drops its notification. */
    public static void clearNotification(int code, Context context, boolean clearExpiry)
    {
        SharedPreferences.Editor e = prefs(context).edit().remove(KEY_HANDLED).remove(KEY_REMIND_AT);
        if (clearExpiry)
            e.remove(KEY_EXPIRED);
        e.commit();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(code);
    }

    public static Dialog createExpiredDialog(Activity activity, boolean finishOnClose)
    {
        return createExpiredDialog(ErrorCode.SUBSCRIPTION_EXPIRED.hashCode(), activity, finishOnClose);
    }

    public static Dialog createExpiredDialog(int code, Activity activity, boolean finishOnClose)
    {
        return build(activity, R.string.subscription_expired_title, R.string.subscription_expired_warning_text,
                R.string.button_renew_now, finishOnClose);
    }

    public static Dialog createSubscriptionDialog(Activity activity, boolean finishOnClose)
    {
        return build(activity, R.string.subscription_required_title, R.string.subscription_required_text,
                R.string.button_subscribe_now, finishOnClose);
    }

    public static AlertDialog createBillingDialog(Activity activity, String message)
    {
        return new AlertDialog.Builder(activity).setTitle(R.string.general_product_name).setMessage(message)
                .setPositiveButton(R.string.button_ok, null).create();
    }

    private static AlertDialog build(final Activity activity, int title, int message, int renewButton,
            final boolean finishOnClose)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (hasSubscription(activity))
        {
            b.setPositiveButton(renewButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    activity.startActivity(new Intent(activity, ProvSubscriptionRenewal.class));
                }
            });
        }
        b.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                onStatusDialogCanceled(activity);
                if (finishOnClose)
                    activity.finish();
            }
        });
        return b.create();
    }
}
