/*
 * Describes a chainable builder for one tab: each setter returns the builder, and getTag returns
 * the tag that identifies the tab.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public interface TabBuilder
{
    String getTag();
    TabBuilder withContent(Intent contentIntent);
    TabBuilder withIndicator(CharSequence label);
    TabBuilder withIndicatorIcon(CharSequence label, Drawable icon);
}
