package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A ListAdapter/Spinner adapter of presence items.
 */
class PresenceImageAdapter extends ImageListAdapter {

    /**
     * Creates an adapter of the given presence items.
     *
     * @param context {@link Context} to access the resources
     * @param items list of presence items to repersent
     */
    public PresenceImageAdapter(final Context context, final List items) {
        // Items must be PresenceItem, since getItemId casts them.
        super(context, items);
    }

    /**
     * Gets the item id for the given position.
     *
     * @param position current position
     * @return item id for the view at the give position
     */
    @Override
    public long getItemId(final int position) {
        // A non-PresenceItem entry throws ClassCastException here. The id returned is the presence
        // mode code.
        final PresenceItem item = (PresenceItem) getItem(position);
        return item.getItemId();
    }

    /**
     * Creates a view.
     *
     * @param position view position
     * @param convertView a view to use
     * @param parent the parent view
     * @return the created view
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Delegates unchanged to ImageListAdapter.
        return super.getView(position, convertView, parent);
    }
}
