/*
 * Draws one contact row: the name with an optional underlined search match, a presence icon, a
 * status line, an optional avatar and an account status icon. bindWithStatus reads a cursor by
 * fixed column positions, picks the presence, forcing offline mode 7 when the hosting activity is
 * not connected, and builds the second line from a chain of fallbacks. A status message too long
 * for the line is shortened to fit and passed through a SmileyLinkifier. onLayout cuts it again
 * once the real width is known.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.account.proxy.AccountRecord;
import com.pelvitec.Z7.shared.PreferencesProvider;
import com.pelvitec.Z7.shared.Z7Preferences;

public class ContactView extends LinearLayout {
    Activity activity;

    /**
     * Positions in this array match the fixed indices bindWithStatus reads, such as 2 for username
     * and 10 for avatars_data.
     */
    static final String[] projection = new String[] { "_id", "account",
            "username", "nickname", "fromSubscriptionStatus",
            "toSubscriptionStatus", "mode", "status",
            "last_message_date", "last_unread_message",
            "avatars_data" };

    private ImageView presenceIcon;
    private ImageView accountIcon;
    private TextView line1;
    private TextView line2;
    private ImageView avatar;

    /**
     * Last measured width of line2; it stays 0 until a bind happens after measurement, and then
     * the display width is used instead.
     */
    private float line2Width;
    private String statusMessage;
    private SmileyLinkifier formatter;
    private boolean showStatus;
    private boolean loadAvatars;

    private Display display;

    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (Activity) context;

        WindowManager mWM = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        display = mWM.getDefaultDisplay();

        Z7Preferences pm = PreferencesProvider.forGlobal(context);
        // Read once per view from the global preferences, so a change applies only to newly
        // created rows.
        loadAvatars = pm.getBoolean("im_load_avatars", false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.presenceIcon = (ImageView) findViewById(R.id.presence_icon);
        this.accountIcon = (ImageView) findViewById(R.id.user_account_icon);
        this.line1 = (TextView) findViewById(R.id.line1);
        this.line2 = (TextView) findViewById(R.id.line2);
        line2.setCompoundDrawablePadding(5);
        this.avatar = (ImageView) findViewById(R.id.avatar);
    }


    public void bind(Cursor c, String highlight, boolean isContactList){
        bindWithStatus(c, highlight, true, isContactList);
    }

    public void bindWithStatus(Cursor cursor, String highlight, boolean showStatus, boolean isContactList) {
        this.showStatus = showStatus;
        
        CharSequence name = cursor.getString(2);
        String nickName = cursor.getString(3);
        // The nickname is shown when it is non-empty; otherwise the username is used.
        name = TextUtils.isEmpty(nickName) ? name : nickName;
        
        String status = cursor.getString(7);
        // The ellipsized status line comes from the last_unread_message column, while the status
        // column is only a fallback.
        statusMessage = cursor.getString(9);
        AccountRecord accountRecord = ClientAccountManager.findAccountRecord(cursor.getInt(1), getContext());
        String accountName = "";
        if (accountRecord != null){
        	accountName = accountRecord.getName();
        }

        formatter = new SmileyLinkifier(activity, getContext().getResources(), accountName);
        if (line2.getMeasuredWidth() > 0) {
            line2Width = line2.getMeasuredWidth();
        }

        // contacts show as offline (7) while the hosting activity is not connected
        int presence;
        if (activity instanceof ContactListActivity) {
            presence = ((ContactListActivity) activity).app.isConnected() ? cursor.getInt(6)
                    : 7;
        } else if (activity instanceof AllChatsActivity) {
            presence = ((AllChatsActivity) activity).clientApp.isConnected() ? cursor.getInt(6)
                    : 7;
        } else {
            presence = cursor.getInt(6);
        }
        
        int fromSubStatus = cursor.getInt(4);
        int toSubStatus = cursor.getInt(5);
        // A fromSubscriptionStatus of 2 is treated as blocked. That forces the busy icon and the
        // blocked text and hides the status message.
        boolean blocked = fromSubStatus == 2;

        int presenceIcon;
        if (blocked) {
            presenceIcon = android.R.drawable.presence_busy;
        } else {
            presenceIcon = PresenceHelper.getPresenceIcon(presence);
        }

        if (loadAvatars) {
            byte[] avatars = cursor.getBlob(10);
            Drawable image = decodeAvatar(avatars);
            if (image != null) {
                avatar.setImageDrawable(image);
            } else {
                avatar.setImageResource(R.drawable.contacts_button);
            }
            avatar.setVisibility(View.VISIBLE);
        } else {
            avatar.setVisibility(View.GONE);
        }
        
        int accountId = cursor.getInt(1);
        CharSequence charSequence = null;
        
        // The match is case-insensitive and only the first occurrence is underlined. For example,
        // name "Alice" with highlight "LI" gives index 1, so characters 1 to 3 ("li") are
        // underlined.
        if(!TextUtils.isEmpty(highlight)){
            int index = name.toString().toLowerCase().indexOf(highlight.toLowerCase());
            if(index >= 0){
                SpannableString content = new SpannableString(name);
                Object what = new UnderlineSpan();
                content.setSpan(what, index, (highlight.length() + index), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                name = content;
            }
        }
        
        this.line1.setText(name);

        // The presence icon is hidden only when both subscription directions are 0. It stays
        // INVISIBLE rather than GONE, so the row layout keeps its space.
        if (fromSubStatus == 0
                && toSubStatus == 0) {
            this.presenceIcon.setVisibility(View.INVISIBLE);
        } else {
            this.presenceIcon.setVisibility(View.VISIBLE);
        }

        if (blocked) {
            charSequence = getResources().getText(R.string.presence_blocked);
            this.showStatus = false;
        } else if (showStatus) {
            charSequence = ellipsizeStatus(statusMessage, line2Width, formatter);
            this.accountIcon.setVisibility(View.VISIBLE);
            
            int accountStatusIconID = AppUtility.getAccountStatus(getContext(), accountId);
            this.accountIcon.setImageResource(accountStatusIconID);
        }

        // Fallback order for line2: blocked text, then the ellipsized message, then the status
        // column, then the standard label for the presence mode.
        if (TextUtils.isEmpty(charSequence)) {
            charSequence = status;
        }
        if (TextUtils.isEmpty(charSequence)) {
            charSequence = getResources().getText(PresenceHelper.getPresenceString(presence));
        }

        this.line2.setText(charSequence);
        this.presenceIcon.setImageResource(presenceIcon);
    }

    Drawable decodeAvatar(byte[] avatars) {
        BitmapDrawable d = null;
        if (avatars != null) {
            // If the bytes do not decode, the drawable is built around a null bitmap rather than
            // returning null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(avatars, 0, avatars.length);
            d = new BitmapDrawable(bitmap);
        }
        return d;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Cuts the message again using the real laid-out width, since bind may have run before
        // line2 was measured.
        if (showStatus && !TextUtils.isEmpty(statusMessage)) {
            line2.setText(ellipsizeStatus(statusMessage, line2.getWidth(), formatter));
        }
    }

    /**
     * A null status returns null. A width of 0 takes the display-width branch. The ellipsized
     * text is then passed to the formatter for linkifying.
     */
    private CharSequence ellipsizeStatus(String status, float width, SmileyLinkifier formatter) {
        // If the width is not positive, the display width is used as the limit. The text is cut at
        // the end to fit line2's paint, and the result is then linkified.
        if (status == null) {
            return null;
        }

        CharSequence charSequence;

        // without a measured width, fall back to the display width
        if (status != null && width > 0) {
            charSequence = TextUtils.ellipsize(status, line2.getPaint(), width, TextUtils.TruncateAt.END, false, null);
        } else {
            charSequence = TextUtils.ellipsize(status, line2.getPaint(), display.getWidth(), TextUtils.TruncateAt.END, false, null);
        }
        return formatter.linkify(charSequence);
    }
}
