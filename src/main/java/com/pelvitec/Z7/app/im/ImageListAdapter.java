package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List and spinner adapter of rows that show an icon beside a text.
 */
abstract class ImageListAdapter extends BaseAdapter {

    /** A row: its icon and its text. */
    interface ImageListItem {
        Drawable getDrawable();

        CharSequence getText();
    }

    private final Context context;
    private final List items;

    ImageListAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        Object item = getItem(position);
        Drawable icon;
        CharSequence text;
        if (item instanceof IconLabelItem) {
            icon = ((IconLabelItem) item).getIcon();
            text = ((IconLabelItem) item).getLabel();
        } else {
            icon = ((ImageListItem) item).getDrawable();
            text = ((ImageListItem) item).getText();
        }
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setCompoundDrawablePadding(pad);
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        view.setText(text);
        return view;
    }
}
