package com.pelvitec.Z7.app.im;

import android.graphics.drawable.Drawable;

/**
 * An item with an icon and a label.
 */
public interface IconLabelItem {
    /**
     * Returns the image shown beside the label.
     */
    public Drawable getIcon();

    public CharSequence getLabel();
}
