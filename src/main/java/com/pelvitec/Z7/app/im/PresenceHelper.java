package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.contract.Contacts;

import java.util.ArrayList;

/**
 * Contains helper methods for presence.
 */
public class PresenceHelper {
    /**
     * Column order is relied on by index in createPresenceDialog: 1 username, 2 nickname, 3
     * avatars_data, 4 mode, 6 fromSubscriptionStatus, 7 toSubscriptionStatus. Reordering or
     * inserting columns shifts those reads.
     */
    static final String[] PROJECTION = new String[] {
            "_id",
            "username",
            "nickname",
            "avatars_data",
            "mode",
            "status",
            "fromSubscriptionStatus",
            "toSubscriptionStatus",
    };

    /**
     * Going by getPresenceString, these are online, away, busy, invisible and offline. Codes 4 and
     * 5 have icons and labels but are not listed here.
     */
    public static final int[] STATUS_MODES = {
            1,
            2,
            3,
            6,
            7,
    };

    /**
     * Returns presence icon resource.
     *
     * @param status presence status code
     * @return presence icon resource
     */
    public static int getPresenceIcon(final int status) {
        int resourceId;
        // Codes 2 and 5 share the yellow gem, and 6 and 7 share the offline gem, so invisible and
        // offline look alike. Any unlisted code, including 0, gets the unknown gem.
        switch (status) {
            case 3:
                resourceId = R.drawable.gem_red;
                break;

            case 2:
            case 5:
                resourceId = R.drawable.gem_yellow;
                break;

            case 4:
                resourceId = R.drawable.gem_mobile;
                break;

            case 6:
            case 7:
                resourceId = R.drawable.gem_offline;
                break;

            case 1:
                resourceId = R.drawable.gem_green;
                break;

            default:
                resourceId = R.drawable.gem_unknown;
                break;
        }
        return resourceId;
    }

    /**
     * Returns presence string resource.
     *
     * @param status presence status code
     * @return presence string resource
     */
    public static int getPresenceString(final int status) {
        int resourceId;
        // Unlike the icons, every code 1 to 7 has its own label. Any other value maps to the
        // unknown label.
        switch (status) {
            case 1:
                resourceId = R.string.presence_online;
                break;
            case 2:
                resourceId = R.string.presence_away;
                break;
            case 3:
                resourceId = R.string.presence_busy;
                break;
            case 5:
                resourceId = R.string.presence_extended_away;
                break;
            case 4:
                resourceId = R.string.presence_be_right_back;
                break;
            case 6:
                resourceId = R.string.presence_invisible;
                break;
            case 7:
                resourceId = R.string.presence_offline;
                break;
            default:
                resourceId = R.string.presence_unknown;
                break;
        }
        return resourceId;
    }

    /**
     * Returns subscription status string resource.
     *
     * @param fromStatus subscription from status
     * @param toStatus subscription to status
     * @return subscription status string resource
     */
    public static int getSubscriptionString(final int fromStatus, final int toStatus) {
        int resourceId;
        // Only the value 1 counts as subscribed. Any other value, including 0 or negative, counts
        // as not subscribed, so the four branches cover every pair.
        if (fromStatus == 1
                && toStatus != 1) {
            resourceId = R.string.subscription_status_from;
        } else if (fromStatus != 1
                && toStatus == 1) {
            resourceId = R.string.subscription_status_to;
        } else if (fromStatus == 1
                && toStatus == 1) {
            resourceId = R.string.subscription_status_both;
        } else {
            resourceId = R.string.subscription_status_none;
        }
        return resourceId;
    }

    /**
     * Creates an icon/label adapter of presence.
     *
     * @param context {@link Context} to access the resources
     */
    public static PresenceImageAdapter createPresenceAdapter(final Context context,
            final ArrayList itemArrayList) {
        // The list must hold PresenceItem objects, because the adapter's getItemId casts each
        // entry to that type.
        return new PresenceImageAdapter(context, itemArrayList);
    }

    /**
     * Builds the presence items for the given protocol.
     *
     * @param context {@link Context} to access the resources
     * @param protocol current protocol
     * @return array list of the presence items
     */
    public static ArrayList buildAccountItems(final Context context, final String protocol) {
        // The protocol is compared ignoring case. A null or unrecognised protocol falls to the
        // last branch. Offline (7) is never offered by any branch.
        ArrayList itemArrayList = new ArrayList();

        // no invisible for aim
        int[] modes = new int[] { 1, 2 };
        if ("aim".equalsIgnoreCase(protocol)
                || "ICQ".equalsIgnoreCase(protocol)) {
            modes = new int[] { 1, 2 };
        } else if ("yahoo".equalsIgnoreCase(protocol)) {
            modes = new int[] { 1, 3, 6 };
        } else if ("gmail".equalsIgnoreCase(protocol)) {
            // no away for gmail
            modes = new int[] { 1, 3, 6 };
        } else if ("facebook".equalsIgnoreCase(protocol)) {
            // no busy for facebook
            modes = new int[] { 1, 2, 6 };
        } else {
            // List order follows this array. AccountSelectListener picks an item by the dialog's
            // click index, so the order must match the displayed order.
            modes = new int[] { 1, 2, 3,
                    6 };
        }

        final Resources res = context.getResources();

        for (final int mode : modes) {
            // The item id is the mode code itself, which is later sent as the chosen presence.
            PresenceItem item = new PresenceItem(mode,
                    res.getDrawable(getPresenceIcon(mode)),
                    res.getString(getPresenceString(mode)));
            itemArrayList.add(item);
        }
        return itemArrayList;
    }

    /**
     * Gets the drawable at the given index in the cursor.
     *
     * @param cursor cursor to work with
     * @param columnIndex where to get the drawable
     * @return the drawable or <code>null</code>
     */
    public static Drawable getAvatarDrawable(final Cursor cursor, final int columnIndex) {
        // The cursor must already be on a row. A null blob yields null, so the caller keeps its
        // default image.
        Drawable drawable = null;
        final byte[] byteArray = cursor.getBlob(columnIndex);

        if (byteArray != null) {
            drawable = decodeAvatar(byteArray);
        }
        return drawable;
    }

    /**
     * Converts the byte array to a drawable.
     *
     * @param dataArray the data to decode
     */
    private static Drawable decodeAvatar(final byte[] dataArray) {
        // BitmapFactory returns null for bytes it cannot decode. A drawable object is still
        // created here, wrapping no bitmap.
        return new BitmapDrawable(BitmapFactory.decodeByteArray(dataArray, 0, dataArray.length));
    }

    /**
     * Creates the alert dialog to show presence information for the given
     * contact.
     *
     * @param activity the current activity
     * @param contactId contact id
     * @return the dialog
     */
    public static Dialog createPresenceDialog(final Activity activity, final int contactId) {
        // Create the layout inflater that will be used to inflate the layout.
        final LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.im_contact_presence_activity, null);

        final Uri contactUri = ContentUris.withAppendedId(Contacts.contactsUri, contactId);
        final Cursor cursor = activity.getContentResolver().query(contactUri,
                PROJECTION, null, null, null);
        // Without a cursor the dialog is still built and shows the layout's default texts.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                ImageView imageView = (ImageView)layout.findViewById(R.id.avatar);
                // Column 3 is avatars_data in PROJECTION.
                final Drawable drawable = getAvatarDrawable(cursor, 3);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }

                TextView textView = (TextView)layout.findViewById(R.id.txtName);
                textView.setText(cursor.getString(1));

                textView = (TextView)layout.findViewById(R.id.txtNickname);
                textView.setText(cursor.getString(2));

                textView = (TextView)layout.findViewById(R.id.txtStatus);
                // Column 4 is the mode column, read as the presence code.
                final int presenceStatus = cursor.getInt(4);
                final int sId = getPresenceString(presenceStatus);
                textView.setText(activity.getResources().getText(sId));

                // Columns 6 and 7 are the from and to subscription statuses.
                final int subscriptionFrom = cursor.getInt(6);
                final int subscriptionTo = cursor.getInt(7);
                textView = (TextView)layout.findViewById(R.id.txtSubscription);
                textView.setText(activity.getResources().getText(
                        getSubscriptionString(subscriptionFrom, subscriptionTo)));
                }
            } finally {
                // Closing in finally releases the cursor even if a view lookup or read throws.
                cursor.close();
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);
        // A null listener still closes the dialog when OK is pressed, with no further action.
        builder.setPositiveButton(R.string.button_ok, null);
        return builder.create();
    }

    /**
     * Creates a progress dialog.
     *
     * @param context {@link Context} to acess the system
     * @param text progress text
     * @return the progress dialog
     */
    public static ProgressDialog createProgressDialog(final Context context,
            final CharSequence text) {
        ProgressDialog result = new ProgressDialog(context);
        result.setMessage(text);
        // Indeterminate because no progress amount is known. Cancelable so the back key can close
        // it.
        result.setIndeterminate(true);
        result.setCancelable(true);
        return result;
    }

    /**
     * Creates a progress dialog.
     *
     * @param context {@link Context} to acess the system
     * @param resourceId progress text resource id
     * @return the progress dialog
     */
    public static ProgressDialog createProgressDialogForResource(final Context context,
            final int resourceId) {
        // The text is resolved once, when the dialog is created.
        return createProgressDialog(context, context.getString(resourceId));
    }

    /**
     * Checks if the status is neither offline nor invisible.
     *
     * @param status presence status code
     * @return True, if the status is neither offline nor invisible.
     */
    public static boolean isPresenceAvailable(final int status) {
        // Only invisible (6) and offline (7) count as unavailable. Away, busy and unknown codes
        // all count as available.
        return status != 7 && status != 6;
    }
}
