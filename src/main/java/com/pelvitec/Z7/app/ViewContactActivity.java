package com.pelvitec.Z7.app;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.common.f.DisplayName;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.FeedEntry;
import com.pelvitec.util.Serializer;
import com.valrevio.Z7.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a directory contact found by ContactSearch (the search row in the intent's data): its
 * name, and its phone number and email address (the first of the found entry's numbers, field 4,
 * and addresses, field 5, each list a label followed by its value), each under a separator;
 * tapping one dials or writes to it. The screen follows changes to the row.
 */
public class ViewContactActivity extends ListActivity {

    Cursor cursor;
    private ContactEntryAdapter adapter;
    private ViewContactObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_contact);
        Uri uri = getIntent().getData();
        cursor = uri == null ? null
                : getContentResolver().query(uri, new String[] { "name", "blob" }, null, null, null);
        adapter = new ContactEntryAdapter(this, new ArrayList());
        setListAdapter(adapter);
        if (cursor != null) {
            observer = new ViewContactObserver(this, new Handler());
            cursor.registerContentObserver(observer);
        }
        refresh();
    }

    /** Reads the row again and shows it. */
    void refresh() {
        ArrayList groups = new ArrayList();
        String name = null;
        if (cursor != null) {
            cursor.requery();
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
                DisplayName found = null;
                try {
                    found = new DisplayName((FeedEntry) Serializer.deserialize(cursor.getBlob(1)));
                } catch (IOException e) {
                    Z7Logger.severe("ViewContactActivity", "refresh", e);
                }
                String phone = found == null ? null : firstValue(found.getValues(4));
                String email = found == null ? null : firstValue(found.getValues(5));
                addGroup(groups, R.string.view_contact_phone_h, phone,
                        new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", String.valueOf(phone), null)));
                addGroup(groups, R.string.view_contact_email_h, email,
                        new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", String.valueOf(email), null)));
            }
        }
        ((TextView) findViewById(R.id.name)).setText(name);
        adapter.setItems(groups, true);
        adapter.notifyDataSetChanged();
    }

    /** The first value of a list of labels each followed by its value, or null. */
    private static String firstValue(List list) {
        return list == null || list.size() < 2 ? null : (String) list.get(1);
    }

    private void addGroup(ArrayList groups, int label, String value, Intent intent) {
        if (TextUtils.isEmpty(value))
            return;
        ArrayList group = new ArrayList();
        EntryItem separator = new EntryItem();
        separator.type = 112;
        separator.text = getString(label);
        group.add(separator);
        EntryItem entry = new EntryItem();
        entry.title = getString(label);
        entry.text = value;
        entry.intent = intent;
        group.add(entry);
        groups.add(group);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        EntryItem item = (EntryItem) adapter.getItem(position);
        if (item != null && item.intent != null)
            startActivity(item.intent);
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.unregisterContentObserver(observer);
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }
}
