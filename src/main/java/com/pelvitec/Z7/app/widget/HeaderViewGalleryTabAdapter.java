package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ResourceHelper;

import java.util.List;

/**
 * Gallery and tab adapter of the front activities: the header tabs, then one item per account row
 * of the cursor adapter, then the footer tabs. For a header or footer getItem gives its
 * TabBuilder; for an account row the cursor adapter's item.
 */
public class HeaderViewGalleryTabAdapter extends BaseAdapter
{
    private final List<? extends FixedTab> headers;
    private final List<? extends FixedTab> footers;
    private final AccountsGalleryAdapter accounts;

    public HeaderViewGalleryTabAdapter(List<? extends FixedTab> headers, List<? extends FixedTab> footers,
            AccountsGalleryAdapter accounts)
    {
        this.headers = headers;
        this.footers = footers;
        this.accounts = accounts;
    }

    public int getHeadersCount()
    {
        return headers.size();
    }

    public int getFootersCount()
    {
        return footers.size();
    }

    public AccountsGalleryAdapter getCursorAdapter()
    {
        return accounts;
    }

    /** Tells the gallery that the account rows changed. */
    public void refresh()
    {
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return headers.size() + accounts.getCount() + footers.size();
    }

    private FixedTab fixedTab(int position)
    {
        if (position < headers.size())
            return headers.get(position);
        int footer = position - headers.size() - accounts.getCount();
        return footer >= 0 ? footers.get(footer) : null;
    }

    @Override
    public Object getItem(int position)
    {
        FixedTab tab = fixedTab(position);
        return tab != null ? tab.spec : accounts.getItem(position - headers.size());
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FixedTab tab = fixedTab(position);
        if (tab != null)
            return tab.view;
        // header and footer views are never handed back for reuse by account rows
        if (convertView != null && convertView.getTag() != null)
            convertView = null;
        return accounts.getView(position - headers.size(), convertView, parent);
    }

    /**
     * The account items of the gallery: the account's provider icon and its label.
     */
    public static class AccountsGalleryAdapter extends AccountsAdapter
    {
        public AccountsGalleryAdapter(Context context, Cursor c)
        {
            super(context, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return inflater.inflate(R.layout.accounts_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // columns follow AccountsAdapter.PROJECTION: 3 provider, 5 scope, 6 provision name
            String provider = cursor.getString(3);
            int protocol = cursor.getInt(5);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(
                    ResourceHelper.getProviderTabIcon(provider, protocol));
            TextView label = (TextView) view.findViewById(R.id.label);
            if (label != null)
                label.setText(AppUtility.getAccountTypeLabel(context, provider, protocol, cursor.getString(6)));
        }
    }
}
