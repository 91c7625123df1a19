/*
 * Supplies email autocomplete suggestions from the platform contacts. runQueryOnBackgroundThread
 * filters email data by the typed text, putting the most contacted first and then sorting by name.
 * bindView shows the name and address, and adds a provider icon when the address's domain is in a
 * comma-separated list read from resources. convertToString puts the address into the field when a
 * suggestion is picked.
 */
package com.pelvitec.Z7.app.email;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ResourceHelper;

import java.util.Arrays;
import java.util.List;

class ContactSuggestionAdapter extends ResourceCursorAdapter {

    /**
     * Column indexes used below follow this order: index 1 is the display name and index 2 is the
     * email address.
     */
    private static final String PROJECTION[] = {"_id", "display_name", "data1"};
    private ContentResolver contentResolver;
    private ResourceHelper iconResolver;
    private List microsoftDomains;

    public CharSequence convertToString(Cursor cursor) {
        return getAddress(cursor);
    }

    public ContactSuggestionAdapter(Context context) {
        super(context, R.layout.email_address_item, null);
        contentResolver = context.getContentResolver();
        iconResolver = new ResourceHelper(context.getResources());

        // For example, a value of "a.com,b.com" yields two entries; split does not trim, so any
        // spaces around the commas stay in the entries.
        String msDomains = context.getString(R.string.microsoft_domains_list);
        if (!TextUtils.isEmpty(msDomains)) {
            microsoftDomains = Arrays.asList(msDomains.split(","));
        }
    }


    public final String getAddress(Cursor cursor) {
        return cursor.getString(2);
    }

    public final void bindView(View view, Context context, Cursor cursor) {
        TextView text1 = (TextView)view.findViewById(R.id.text1);
        TextView text2 = (TextView)view.findViewById(R.id.text2);
        String address = cursor.getString(2);

        text1.setText(cursor.getString(1));
        text2.setText(address);

        ImageView accountIcon = (ImageView)view.findViewById(R.id.accountIcon);
        if (AppUtility.isDomainInList(address, microsoftDomains)) {
            accountIcon.setImageResource(iconResolver.getProviderIcon("eas"));
            accountIcon.setVisibility(View.VISIBLE);
        }
        else {
            accountIcon.setVisibility(View.GONE);
        }
    }

    public Cursor runQueryOnBackgroundThread(CharSequence searchString) {
        String s;
        if (searchString == null) {
            // A null constraint is treated as empty text, which is then URI-encoded into the
            // filter path.
            s = "";
        } else {
            s = searchString.toString();
        }

        Uri uri = android.net.Uri.withAppendedPath(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
            Uri.encode(s));
        Cursor cursor = contentResolver.query(uri, PROJECTION, null, null, "times_contacted DESC, display_name");

        if (cursor != null) {
            // Counting here makes the query run on this background thread rather than later on the
            // UI thread, when the list first reads the cursor.
            cursor.getCount();
        }

        return cursor;
    }
}
