/*
 * Immutable value for one presence mode: its mode code as the item id, plus the icon and label
 * shown for it in lists.
 */
package com.pelvitec.Z7.app.im;

import android.graphics.drawable.Drawable;

/**
 * Presence mode with its icon and label.
 */
class PresenceItem implements IconLabelItem {
    private final Drawable icon;

    /* Presence label. */
    private final String label;

    /**
     * Presence mode code, returned as the adapter's row id and sent as the chosen presence.
     */
    private final int itemId;

    public PresenceItem(final int itemId, final Drawable icon, final String label) {
        this.itemId = itemId;
        this.icon = icon;
        this.label = label;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public CharSequence getLabel() {
        return label;
    }

    public int getItemId() {
        return itemId;
    }
}
