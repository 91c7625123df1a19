package com.pelvitec.Z7.app.ping.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.common.contact.ContactAction;

import java.util.ArrayList;

/**
 * The addresses of an address-book contact (phone numbers, e-mail or IM addresses) offered when
 * the contacts hub asks which one to use.
 */
public class ABDataAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList data;

    public ABDataAdapter(Context context, ArrayList data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.select_dialog_item, parent, false));
        ContactAction action = (ContactAction) data.get(position);
        view.setText(action.getAddress());
        return view;
    }
}
