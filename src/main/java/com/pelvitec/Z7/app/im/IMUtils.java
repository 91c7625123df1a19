/*
 * Maps integer presence codes 1 to 7 to icon and string resource ids, and builds a per-brand list
 * of selectable status items from those two mappings. An adapter wraps that list so each row's id
 * is its presence code. The class also turns a contact's profile row into a dialog; this relies on
 * the query projection and the column index constants staying in step. Status-text helpers compare
 * strings against the same text mapping, so changing it changes how default and custom texts are
 * told apart.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.contract.Contacts;

import java.util.ArrayList;
import java.util.List;

public class IMUtils {
    public static final String TAG = "IMUtils";

    /**
     * The order of these columns defines the column index constants below, so reorder both
     * together.
     */
    static final String[] PROFILE_PROJECTION = new String[] {
        "_id",
        "username",
        "nickname",
        "avatars_data",
        "mode",
        "status",
        "fromSubscriptionStatus",
        "toSubscriptionStatus"
    };

    /**
     * Indexes into PROFILE_PROJECTION; for example, AVATAR_DATA_COLUMN 3 selects "avatars_data".
     */
    static final int CONTACT_ID_COLUMN = 0;
    static final int USERNAME_COLUMN = 1;
    static final int NICKNAME_COLUMN = 2;
    static final int AVATAR_DATA_COLUMN = 3;
    static final int PRESENCE_STATUS_COLUMN = 4;
    static final int PRESENCE_CUSTOM_STATUS_COLUMN = 5;
    static final int FROM_SUBSCRIPTION_STATUS_COLUMN = 6;
    static final int TO_SUBSCRIPTION_STATUS_COLUMN = 7;

    /**
     * Presence level constants: available, away, busy, invisible, offline
     */
    public static final int[] PRESENCE_STATES = {
        1,
        2,
        3,
        6,
        7,
    };

    /**
     * Pairs a presence code with an icon and label resolved up front, so the adapter never looks
     * up resources while drawing rows.
     */
    static class StatusItem implements ImageListAdapter.ImageListItem {
        private final int mStatus;
        private final String mText;
        private final Drawable mIcon;

        public StatusItem(int status, Drawable icon, String text) {
            mStatus = status;
            mIcon = icon;
            mText = text;
        }

        public Drawable getDrawable() {
            return mIcon;
        }

        public CharSequence getText() {
            return mText;
        }

        public int getStatus() {
            return mStatus;
        }
    }

    /**
     * Reports each row's presence code as its item id, so a selection callback's id argument is
     * the chosen status itself.
     */
    static class StatusIconAdapter extends ImageListAdapter {
        public StatusIconAdapter(Context context, List<StatusItem> data) {
            super(context, data);
        }

        @Override
        public long getItemId(int position) {
            // The cast holds because the constructor only accepts a List of StatusItem.
            StatusItem item = (StatusItem) getItem(position);
            return item.getStatus();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

    }

    /**
     * Given a status level determine the corresponding image resource.
     * @param status
     * @return the image resource id
     */
    public static int getPresenceIconResource(int status) {

        // Codes 2 and 5 share the yellow icon, and 6 (invisible) shows the same icon as 7
        // (offline); any other code, such as 0 or 8, gets gem_unknown.
        switch (status) {
            case 1:
                return R.drawable.gem_green;

            case 2:
                return R.drawable.gem_yellow;

            case 3:
                return R.drawable.gem_red;

            case 4:
                return R.drawable.gem_mobile;

            case 5:
                return R.drawable.gem_yellow;

            case 6:
            case 7:
                return R.drawable.gem_offline;

            default:
                return R.drawable.gem_unknown;
        }
    }

    public static int getPresenceTextResource(int status) {
        // Every branch, including default, overwrites this initial 0, so a resource id is always
        // returned.
        int statusString = 0;
        switch (status) {
            case 1:
                statusString = R.string.presence_online;
                break;

            case 2:
                statusString = R.string.presence_away;
                break;

            case 3:
                statusString = R.string.presence_busy;
                break;

            case 4:
                statusString = R.string.presence_be_right_back;
                break;

            case 5:
                statusString = R.string.presence_extended_away;
                break;

            case 6:
                statusString = R.string.presence_invisible;
                break;

            case 7:
                statusString = R.string.presence_offline;
                break;
            default:
                statusString = R.string.presence_unknown;
        }

        return statusString;
    }

    /**
     * Only the value 1 counts as subscribed in a direction; any other value counts as not. For
     * example, from=1,to=0 gives subscription_status_from, from=0,to=1 gives _to, from=1,to=1
     * falls through to _both, and from=2,to=3 gives _none.
     */
    public static int getSubscriptionStatus(int subscriptionFrom, int subscriptionTo) {
        if (subscriptionFrom == 1) {
            if (subscriptionTo != 1) {
                return R.string.subscription_status_from;
            }
        } else if (subscriptionTo == 1) {
            if (subscriptionFrom != 1) {
                return R.string.subscription_status_to;
            }
        }

        // From and to are equal.
        if (subscriptionFrom == 1) {
            // Both from and to must be included
            return R.string.subscription_status_both;
        }

        // Neither from nor to are included
        return R.string.subscription_status_none;
    }

    /**
     * Items usually come from getStatusItems, whose codes become the adapter's item ids.
     */
    public static StatusIconAdapter getStatusAdapter(Context context, ArrayList<StatusItem> items) {
        return new StatusIconAdapter(context, items);
    }

    /**
     * Build an array of the interesting status items.
     * @param context use this context to load the status icons
     * @return an array of status
     */
    public static ArrayList<StatusItem> getStatusItems(Context context, String brand) {
        ArrayList<StatusItem> mStatusItems = new ArrayList<StatusItem>();
        int[] presence_states_msn = {
                1,
                2,
                3,
                6,
        };
        int[] presence_states_aim = {
                1,
                2
        };
        int[] presence_states_yahoo = {
                1,
                3,
                6
        };
        int[] presence_states_gtalk = {
                1,
                3,
                6
        };
        int[] presence_states_facebook = {
                1,
                2,
                6
        };

        int[] presence_states;
        // The brand is matched case-insensitively, and "aim" and "ICQ" share the two-state list. A
        // null or unrecognised brand falls to the four-state list (1, 2, 3, 6); for example,
        // "Yahoo" yields codes 1, 3 and 6, that is online, busy and invisible.
        if ("aim".equalsIgnoreCase(brand) || "ICQ".equalsIgnoreCase(brand)) {
            presence_states = presence_states_aim;
        } else if ("yahoo".equalsIgnoreCase(brand)) {
            presence_states = presence_states_yahoo;
        } else if ("gmail".equalsIgnoreCase(brand)) {
            presence_states = presence_states_gtalk;
        } else if ("facebook".equalsIgnoreCase(brand)){
            presence_states = presence_states_facebook;
        }
         else {
            presence_states = presence_states_msn;
        }

        // Each code is resolved to both its icon and its localized text, and the list keeps the
        // order of the chosen array.
        Resources r = context.getResources();
        for (int p : presence_states) {
            mStatusItems.add(new StatusItem(p,
                    r.getDrawable(IMUtils.getPresenceIconResource(p)),
                    r.getString(IMUtils.getPresenceTextResource(p))));
        }
        return mStatusItems;
    }

    public static boolean isDefaultStatusText(Context context, String status) {
        // A null brand selects the default four-state list, so only the online, away, busy and
        // invisible texts match; the offline text returns false. The match is exact and
        // case-sensitive.
        ArrayList<StatusItem> list = IMUtils.getStatusItems(context,null);
        for (StatusItem item : list) {
            if (item.getText().toString().equals(status)) {
                return true;
            }
        }
    return false;
    }

    public static Drawable getAvatarFromCursor(Cursor cursor, int avatarDataColumn) {
        // getBlob yields null for an SQL NULL column; returning null lets the caller keep the
        // layout's default image.
        byte[] data = cursor.getBlob(avatarDataColumn);
        if (data == null) {
            return null;
        }
        return decodeAvatar(data);
    }

    private static Drawable decodeAvatar(byte[] data) {
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        return new BitmapDrawable(b);
    }

    public static Dialog getContactProfileDialog(Activity activity, int contactId) {
        // Inflates with no parent because the AlertDialog supplies the container through setView.
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.im_contact_presence_activity, null);

        // Appends the contact id to the content URI to fetch that single row with the profile
        // columns.
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Cursor cursor = activity.getContentResolver().query(uri, PROFILE_PROJECTION, null, null, null);

        // With a null cursor, the dialog is still built, showing the layout's default contents.
        if (cursor != null){
            try {
                cursor.moveToFirst();

                // avatar
                ImageView avatar = (ImageView) view
                        .findViewById(R.id.avatar);
                // When the row has no avatar blob, the ImageView keeps whatever the layout set.
                Drawable avatarDrawable = getAvatarFromCursor(cursor, AVATAR_DATA_COLUMN);
                if (avatarDrawable != null) {
                    avatar.setImageDrawable(avatarDrawable);
                }

                // username
                TextView txtName = (TextView) view.findViewById(R.id.txtName);
                txtName.setText(cursor.getString(USERNAME_COLUMN));

                // nickname
                TextView txtNickname = (TextView) view
                        .findViewById(R.id.txtNickname);
                txtNickname.setText(cursor.getString(NICKNAME_COLUMN));

                // status
                TextView txtStatus = (TextView) view
                        .findViewById(R.id.txtStatus);
                // A code outside 1 to 7 shows the presence_unknown string.
                int resId = IMUtils.getPresenceTextResource(cursor
                        .getInt(PRESENCE_STATUS_COLUMN));
                txtStatus.setText(activity.getResources().getText(resId));

                // subscription
                final int fromStatus = cursor
                        .getInt(FROM_SUBSCRIPTION_STATUS_COLUMN);
                final int toStatus = cursor
                        .getInt(TO_SUBSCRIPTION_STATUS_COLUMN);

                final TextView txtSubscription = (TextView) view
                        .findViewById(R.id.txtSubscription);
                txtSubscription.setText(activity.getResources().getText(
                        getSubscriptionStatus(fromStatus, toStatus)));

            } finally {
                // Closing in finally releases the cursor even if a view lookup or cast throws.
                cursor.close();
            }
        }

        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setView(view);
        // A null listener means the OK button only dismisses the dialog.
        ad.setPositiveButton(R.string.button_ok, null);
        return ad.create();
    }

    public static ProgressDialog getProgressDialog(Context activity, CharSequence msg) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(msg);
        // Shows a spinner with no progress value, and the user can dismiss it with Back.
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    public static ProgressDialog getProgressDialog(Context activity, int msg) {
        // Resolves the string resource, then delegates to the CharSequence overload.
        return getProgressDialog(activity,activity.getString(msg));
    }

    /**
     * Any code other than 6 and 7 counts as active, including unknown codes such as 0.
     */
    public static boolean isActiveStatus(int status) {
        // 7 = offline, 6 = invisible
        return (status != 7 && status != 6);
    }

    /**
     * Keeps a custom status text and replaces only the old status's default text. For example,
     * oldStatus 1 with oldText equal to the online string returns the newStatus string, such as
     * away. oldText "At lunch" is returned unchanged, and an empty or null oldText also gets the
     * new default.
     */
    public static String getNewStatusText(Context context, int oldStatus, int newStatus, String oldText) {
        String defaultText = context.getString(getPresenceTextResource(oldStatus));
        boolean wasCustomText = false;
        if (!TextUtils.isEmpty(oldText) && !defaultText.equals(oldText)) {
            wasCustomText = true;
        }

        return wasCustomText ? oldText : context.getString(IMUtils.getPresenceTextResource(newStatus));
    }

}
