/*
 * Feeds a list view from a list of groups of EntryItem rows, in which groups holding a single
 * element are hidden. getCount and itemAt flatten the visible groups into one position range.
 * getView then picks or reuses a layout for each row and records the row in a ViewHolder tag, and
 * bindView fills in text, line limits and icons through that holder. A row's layout depends on
 * whether it is a separator, an organization entry or a label-only entry, so a recycled view is
 * reused only when those kinds match.
 */
package com.pelvitec.Z7.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrevio.Z7.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adapter which manages a contact entry.
 */
final class ContactEntryAdapter extends BaseAdapter {

    /**
     * The outer list holds ArrayList groups of EntryItem and is replaced wholesale by setItems.
     */
    private ArrayList items;
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * Initialize entry with items to be shown
     * 
     * @param context
     *            Used to access application assets
     * @param items
     *            List of items to be shown
     */
    ContactEntryAdapter(Context context, ArrayList items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Set items to be shown
     * 
     * @param items
     *            New items
     * @param notify
     *            Not used
     */
    public void setItems(ArrayList items, boolean notify) {
        // Only the reference changes; notifyDataSetChanged is not called here.
        this.items = items;
    }

    /**
     * Retrieve the item at some position in the given list of groups
     *
     * @param itemAdapter
     *            The list of item groups
     * @param position
     *            Position of item across all shown groups
     * @param inMimeGroup
     *            Not used
     * @return Found item, or null if none could be found
     */
    public static EntryItem itemAt(ArrayList itemAdapter, int position, boolean inMimeGroup) {
        // Walks the groups in order, subtracting each visible group's size from position until it
        // falls inside one. For sizes [1,3,2] and position 4, the first group is skipped, 4 is not
        // below 3 so position becomes 1, and the third group's element 1 is returned.
        for (Iterator it = itemAdapter.iterator(); it.hasNext();) {
            ArrayList arrayList = (ArrayList) it.next();
            // Skip groups that hold only a single element
            if (arrayList.size() == 1) {
                continue;
            }
            if (position < arrayList.size()) {
                return (EntryItem) arrayList.get(position);
            }
            position -= arrayList.size();
        }

        // Reached when position is at or past the total that getCount reports.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        final EntryItem item = itemAt(items, position, true);

        // Rebuild view if needed
        boolean newView;
        View view;
        // Separator row
        if (item.type == 112) {
            view = inflater.inflate(R.layout.list_separator, parent, false);
            ((TextView) view).setText(item.text);
        } else {
            newView = false;
            if (convertView != null) {
                ViewHolder recycledHolder = (ViewHolder) convertView.getTag();
                // A view without a holder cannot be rebound, since bindView reads its TextViews
                // from the tag.
                if (recycledHolder == null || recycledHolder.entry == null) {
                    newView = true;
                } else {
                    // Organization entries use their own layout
                    if ((item.type == 4 && recycledHolder.entry.type != 4)
                            || (item.type != 4 && recycledHolder.entry.type == 4)) {
                        newView = true;
                    } else if (item.labelOnly != recycledHolder.entry.labelOnly) {
                        newView = true;
                    }
                }
            } else {
                newView = true;
            }

            // If convertView is not valid, create a new one
            view = convertView;
            // Layout choice follows an order: the organization type wins over labelOnly, which
            // wins over the default entry layout.
            if (newView) {
                if (item.type == 4) {
                    view = inflater.inflate(R.layout.view_contact_entry_organization, parent, false);
                } else if (item.labelOnly) {
                    view = inflater.inflate(R.layout.view_contact_entry_only_label, parent, false);
                } else {
                    view = inflater.inflate(R.layout.view_contact_entry, parent, false);
                }
            }

            // View holder pattern
            ViewHolder viewHolder = null;
            if (newView) {
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) view.findViewById(R.id.label);
                viewHolder.data = (TextView) view.findViewById(R.id.data);
                // The label-only layout may lack a data view, so it is null-checked here and again
                // in bindView.
                if (viewHolder.data != null) {
                    viewHolder.data.setCompoundDrawablePadding(3);
                }
                viewHolder.extra = (TextView) view.findViewById(R.id.extra);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The holder's entry is updated on reuse too, so the next recycling check compares
            // against the row now shown.
            viewHolder.entry = item;
            view.setTag(viewHolder);
            bindView(view, item);
        }

        return view;
    }

    protected void bindView(View view, EntryItem item) {

        final Resources resources = context.getResources();
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        TextView label = viewHolder.label;
        applyMaxLines(label, item.labelLines);
        label.setText(item.title);

        TextView data = viewHolder.data;
        if (data != null) {
            data.setText(item.text);
            applyMaxLines(data, item.maxLines);
        }

        Drawable drawableLeft = null;
        // iconRes takes priority and secondaryIconRes is only a fallback; -1 in either means no
        // icon.
        if (item.iconRes != -1) {
            drawableLeft = resources.getDrawable(item.iconRes);
        } else if (item.secondaryIconRes != -1) {
            drawableLeft = resources.getDrawable(item.secondaryIconRes);
        }

        Drawable drawableRight = null;
        if (item.trailingIconRes != -1) {
            drawableRight = resources.getDrawable(item.trailingIconRes);
        }

        if (data != null) {
            data.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, drawableRight, null);
        }

        // Only the organization layout is expected to contain the extra view, hence the type check
        // before using it.
        if (item.type == 4) {
            viewHolder.extra.setText(item.organization);
        }
    }

    private void applyMaxLines(TextView textView, int maxLines) {
        // A value of 1 gives one line truncated with an ellipsis at the end. Any other count wraps
        // up to that many lines with no ellipsis, for example the EntryItem default of 10.
        if (maxLines == 1) {
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            textView.setSingleLine(false);
            textView.setMaxLines(maxLines);
            textView.setEllipsize(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        // Counts only groups larger than one, matching what itemAt skips; for sizes [1,3,2] the
        // count is 5.
        int result = 0;
        for (Iterator it = items.iterator(); it.hasNext();) {
            ArrayList arrayList = (ArrayList) it.next();
            if (arrayList.size() > 1) {
                result += arrayList.size();
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        return itemAt(items, position, true);
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        // Every row reports the same id.
        return 0;
    }
}
